/*
 * Supplies one still image as a camera source. listCameras creates a single instance on first call
 * and returns the same list after that. attachUi loads an image the user picks, and
 * readExtraSettings loads one from a saved path. Both mark the source dirty. On the next process
 * call, the video mode is rebuilt from the image's size and component count and setup is flagged
 * before base processing runs. The image is then uploaded once and the flag is cleared.
 * writeExtraSettings stores the file path that readExtraSettings reads back.
 */
package dk.quanenor.bullseyelite.domain;

import dk.quanenor.bullseyelite.ui.ViewCallback;
import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public final class StaticImageSource extends CameraBase
{

    private static List<StaticImageSource> instances;
    /**
     * Random per-instance value, used only by hashCode.
     */
    private int seed;
    private BufferedImage image;
    private VideoMode videoMode;
    /**
     * Set whenever the image may have changed, and cleared by process once the image has been
     * uploaded.
     */
    private boolean dirty;
    private File file = null;

    public static List<StaticImageSource> listCameras()
    {
        if (instances == null)
        {
            StaticImageSource source = new StaticImageSource();
            instances = new ArrayList<StaticImageSource>();
            instances.add(source);
        }

        return instances;
    }

    @Override
    protected String getCameraId()
    {
        return "static";
    }

    public StaticImageSource()
    {
        // Starts with a blank 640x480 image. Three 8-bit components give the 24 bits passed to
        // VideoMode.
        image = new BufferedImage(640, 480, BufferedImage.TYPE_3BYTE_BGR);
        videoMode = new VideoMode(image.getWidth(), image.getHeight(), 24, 0);
        requestPassthrough();
        rawStage.setName("StaticImage input");
        textureStage.setName("StaticImage output");
        outputStage.setName("StaticImage lookup");
        debugStage.setName("StaticImage limit");
        setRunning(false);
        Random r = new Random();
        this.seed = r.nextInt(Integer.MAX_VALUE);
        dirty = true;
    }

    @Override
    public void setVideoMode(VideoMode vm)
    {
    }

    @Override
    public String toString()
    {
        return "StaticImage";
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void attachUi(ViewCallback view)
    {
        JFileChooser fileChooser = new JFileChooser();

        int r = fileChooser.showOpenDialog(null);
        if (r != JFileChooser.APPROVE_OPTION)
        {
            return;
        }

        // The chosen file is kept only once its image has loaded below.
        File chosen = fileChooser.getSelectedFile();
        try
        {
            BufferedImage newImage = ImageIO.read(chosen);

            // An image such as 641x480 is rejected here, and the previous image and file stay in
            // use.
            if ((newImage.getWidth() % 2) != 0 || (newImage.getHeight() % 2) != 0)
            {
                JOptionPane.showMessageDialog(null, "Image must have even width/height!");
                return;
            }

            image = newImage;
            file = chosen;
            dirty = true;

        } catch (Throwable ex)
        {
            // Any failure lands here, such as a read error or a format ImageIO cannot decode (read
            // returns null, so getWidth throws). The previous image and file are kept.
            System.out.println("Unable to load image..");
        }

    }

    @Override
    public VideoMode getVideoMode()
    {
        return videoMode;
    }

    @Override
    public void process()
    {
        if (dirty)
        {
            // Bits per pixel are 8 per colour component. For example, an RGB image gives 3 * 8 =
            // 24 and one with alpha gives 32.
            int depth = image.getColorModel().getNumComponents();

            videoMode = new VideoMode(image.getWidth(),
                                      image.getHeight(),
                                      depth * 8,
                                      0);

            // Raised before super.process() is called, so the flag is already set while the base
            // processing runs.
            needsSetup = true;
        }


        super.process();
        // The upload comes after base processing and happens once per change, because dirty is
        // cleared right after.
        if (dirty)
        {
            cameraBuffer.uploadImage(image, false);
            dirty = false;
        }

    }

    @Override
    public Iterable getMarkers()
    {
        // Always a one-element list holding the current video mode.
        ArrayList<VideoMode> out = new ArrayList<VideoMode>();
        out.add(videoMode);
        return out;
    }

    @Override
    public void writeExtraSettings(XmlWriter w)
    {
        String path = "";
        if (file != null)
        {
            path = file.getAbsolutePath();
        }
        // With no file loaded, the path is written empty. It is escaped so it stays a valid XML
        // attribute value.
        path = XmlWriter.escape(path);
        w.write("<settings path=\"" + path + "\" />");
    }

    @Override
    public void readExtraSettings(XmlReader xml, String basePath)
    {
        // A missing attribute gives an empty path.
        String path = xml.getString(basePath + "/settings/@path", "");
        // The file is replaced even when the load below fails.
        file = new File(path);

        try
        {
            // If reading fails, or the file is no image, the previous image is kept but is still
            // marked dirty.
            BufferedImage newImage = ImageIO.read(file);
            if (newImage != null)
            {
                image = newImage;
            }
        } catch (IOException ex)
        {
            System.out.println("Unable to load static camera image [" + path + "]");
        }
        dirty = true;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final StaticImageSource other = (StaticImageSource) obj;

        // Sources are equal only when both have a file and the path strings match exactly.
        if (this.file == null || other.file == null)
        {
            return false;
        }


        if (!this.file.getPath().equals(other.file.getPath()))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        // With seed 2 this is 53 * 7 * 2 = 742. Large seeds wrap around int range.
        hash = 53 * hash * this.seed;
        return hash;
    }
}
