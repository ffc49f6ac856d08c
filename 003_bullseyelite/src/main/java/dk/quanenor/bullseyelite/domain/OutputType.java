package dk.quanenor.bullseyelite.domain;

/**
 * Specifies the supported output types of the Postprocessor
 */
public enum OutputType {
    TUIO("tuio"),
    EVENTBUS("eventbus"),
    WEBSOCKET("websocket");

    private String label;

    private OutputType(String label) {
        this.label = label;
    }

    public final String getLabel(){
        return this.label;
    }
}
