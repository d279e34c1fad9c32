import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one PetCanvas and starts, pauses and resumes its game loop.
 */
public final class GM extends MIDlet {
    public static GM instance;
    public PetCanvas canvas;

    public GM() {
        instance = this;
    }

    public final void startApp() {
        if (canvas == null) {
            canvas = new PetCanvas();
            canvas.start();
        } else {
            canvas.resume();
        }
    }

    public final void pauseApp() {
        canvas.pause();
    }

    public final void destroyApp(boolean unconditional) {
        canvas.stopped = true;
    }
}
