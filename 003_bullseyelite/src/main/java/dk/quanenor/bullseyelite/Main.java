/*
 * Starts the application: it picks a Swing look and feel, applies command-line options, shows a
 * splash screen and starts the tracking core. It then either opens the main UI or, when headless,
 * blocks until the core finishes. Nimbus is tried first, with the cross-platform look as the
 * fallback. The configuration path is assigned before the core is started.
 */
package dk.quanenor.bullseyelite;

import dk.quanenor.bullseyelite.tracking.TrackingCore;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Entry point for the user interface 
 */
public class Main {
	public static void main(String[] args) {
        System.setSecurityManager(null);
        
        try {
			UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
		} catch (ClassNotFoundException|InstantiationException|IllegalAccessException|UnsupportedLookAndFeelException e) {
			
			try {
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			} catch (ClassNotFoundException|InstantiationException|IllegalAccessException|UnsupportedLookAndFeelException ex) {
				System.out.println("None of the cool LookAndFeel's work for your java version, so you get the default :(");
			}		
		}
        
        boolean headless = false;
        // Default configuration file, relative to the working directory; --config replaces it.
        TrackingCore.configPath = "./bullseye.xml";
        
        // Options are matched case-insensitively, and unrecognised arguments are ignored.
        for (int i=0; i<args.length; i++)
        {
        	// --config needs a following argument. When one is present it is consumed with ++i, so
        	// the loop does not treat it as an option.
        	boolean hasParameter=i+1<args.length;
        	if (args[i].equalsIgnoreCase("--config"))
        		if (!hasParameter)
    			{
        			// A missing path ends the program, because printUsage exits.
        			System.out.println("Expected a configuration path after --config");
        			printUsage();
    			}
        		else
        			TrackingCore.configPath = args[++i];
        	
        	else if (args[i].equalsIgnoreCase("--help"))
        		printUsage();        	
        	
        	else if (args[i].equalsIgnoreCase("--headless"))
        		headless = true;
        }
        
        // Show launch screen
        if (!headless)
        	SwingUtilities.invokeLater(new SplashLauncher());
        
        // Launch the core!
        TrackingCore.getInstance().start();
        
        // And when done, launch the actual UI
        if (!headless)
        	SwingUtilities.invokeLater(new MainLauncher());
        // Without a window nothing else keeps the process alive, as the core's threads are
        // daemons, so a headless run waits for the core loop.
        else
        	try {
        		TrackingCore.getInstance().join();
        	} catch (InterruptedException e) {
        	}
    }
	
	/**
	 * Prints usage and terminates with status 0. Both --help and a missing --config path end here.
	 */
	private static void printUsage() {
		
		System.out.println("----------------");
		System.out.println("BullsEye tracker (c) 2011 Alex Example, Sam Sample - Example Lab, Example University");
		System.out.println("----------------");
		System.out.println("Usage: java -jar ./bullseye.jar [--headless] [--config <path>]");
		System.out.println("\t--config <path>\n\t\tUse an alternative configuration file. Normally ./bullseye.xml is used");
		System.out.println("\t--headless <path>\n\t\tDo not show any windows");
		System.out.println("\t--help <path>\n\t\tThis message");
		System.out.println("For additional help please consult the online documentation which doesn't exist.");
		
		System.exit(0);
	}
}
