/*
 * MIDlet entry point that builds a CrystalCanvas bound to itself on first start and shows it;
 * pausing and destroying do nothing, and quit ends the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Animagic extends MIDlet
{
 public static Display display;
 private boolean started = false;   
 private static CrystalCanvas screen;
 
 
 protected final void destroyApp(boolean unconditional)
 {

 }   
 
 public final void quit() {
		this.notifyDestroyed(); 
	}
 
 protected final void pauseApp()
 {
 }   
 
 protected final void startApp()
 {
  // The platform calls startApp again when resuming after a pause, so this flag keeps the existing
  // canvas instead of building a new one.
  if( ! this.started )
            {
   screen = new CrystalCanvas(this);
   display = Display.getDisplay( this );
             display.setCurrent( screen );
             this.started = true;
         }
 }
}
