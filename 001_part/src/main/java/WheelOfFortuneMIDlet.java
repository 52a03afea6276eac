import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WheelOfFortuneMIDlet extends MIDlet {

    private volatile GameEngine canvas;
    
    public void startApp() {
        if (canvas == null) {
            WheelOfFortuneMIDlet.this.canvas = new LockScreen(WheelOfFortuneMIDlet.this);
            Display.getDisplay(WheelOfFortuneMIDlet.this).setCurrent(canvas);
        } else
            canvas.showNotify();
    }

    public void destroyApp(boolean unconditional) {
        canvas.setPendingState(3);
    }

    public void pauseApp() {
        canvas.hideNotify();
    }
}
