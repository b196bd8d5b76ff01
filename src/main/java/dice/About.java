package dice;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public class About {

    private static String copyright = 
        "Dice v1.0\n" +
        "Copyright \u00a9 2007 Example Games.  All rights reserved.\n";
    
    private About() {
    }
    
    public static void showAbout(Display display) {
        Alert alert = new Alert("About Dice");
        alert.setTimeout(Alert.FOREVER);
        alert.setType(AlertType.INFO);

        // Check to see if the device supports color
        if (display.numColors() > 2) {

            try {
                alert.setImage(Image.createImage("/about.png"));
                alert.setString("");
            }
            // Do nothing
            catch (IOException ex) { }
        }
        else {

            // Show the copyright text
            alert.setString( copyright );

        }

        display.setCurrent( alert );
    }
}
