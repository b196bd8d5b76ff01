/*
 * Runs the dice app: the user picks one of ten dice types from a list, and a DiceCanvas is built
 * for the chosen type while the roll, change, about and exit commands are routed. The selected
 * type index and the encoded last roll live in fields, are loaded from the record store at
 * construction and are saved on destroy, so a restarted app shows the same dice and faces. The
 * canvas is discarded on pause and whenever the list is shown, and showDice rebuilds it, passing
 * the saved roll back in.
 */
package dice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class DiceMidlet extends MIDlet implements CommandListener
{
    private Command m_exitCommand;
    private Command m_changeCommand;
    private Command m_rollCommand;
    private Command m_aboutCommand;
    
    private Display m_display;
    private List    m_optionsList;
    private DiceCanvas m_diceCanvas;
    
    private int     m_state;
    private int     m_lastRoll;
    
    private final String STATE_NAME = "State";
    
    public DiceMidlet()
    {
        m_display = Display.getDisplay( this );

        m_rollCommand = new Command("Roll", Command.OK, 10);
        m_changeCommand = new Command("Change", Command.ITEM, 20);
        m_aboutCommand = new Command("About", Command.HELP, 30);
        m_exitCommand = new Command("Exit", Command.EXIT, 40);
        
        // Type index 5 maps to a single D20 in showDice; -1 tells DiceCanvas to roll fresh instead
        // of decoding a saved roll.
        m_state = 5;
        m_lastRoll = -1; // invalid value
        
        // Runs after the defaults are set, so any stored values overwrite them.
        readState();
    }

    public void startApp() 
    {
        // Rebuilds the canvas from the stored type and last roll, which also restores the display
        // after pauseApp discarded the canvas.
        showDice();
    }

    public void pauseApp() 
    {
        // clean up canvas and images to save memory
        deleteDiceCanvas();
    }

    public void destroyApp(boolean unconditional) 
    {
        storeState();
        
        // clean up anything else
        deleteDiceCanvas();
    }

    public void commandAction(Command c, Displayable s) 
    {
        if (c == m_exitCommand) 
        {
            // State is stored before notifying the platform, since notifyDestroyed does not itself
            // call destroyApp.
            destroyApp(false);
            notifyDestroyed();
        }
        else if (c == m_changeCommand) 
        {
            showList();
        }
        else if (c == m_rollCommand) 
        {
            // Roll is only added to the canvas, so a canvas exists when this command arrives.
            m_diceCanvas.startRoll();
        }
        else if (c == List.SELECT_COMMAND) 
        {
            // get user type
            m_state = m_optionsList.getSelectedIndex();
            // An old roll encoding belongs to the previous dice type, so it is dropped and the new
            // canvas rolls fresh.
            m_lastRoll = -1;
            showDice();
        }
        else if (c == m_aboutCommand) 
        {
            About.showAbout(m_display);
        }
    }

    void showList()
    {
        if (m_optionsList == null)
        {
            // Built once; each entry's index is the type code used by showDice, so the entries
            // must stay in the same order as its switch.
            m_optionsList = new List("Select Type", List.IMPLICIT);
            m_optionsList.insert(0, "D4", null);
            m_optionsList.insert(1, "D6", null);
            m_optionsList.insert(2, "D8", null);
            m_optionsList.insert(3, "D10", null);
            m_optionsList.insert(4, "D12", null);
            m_optionsList.insert(5, "D20", null);
            m_optionsList.insert(6, "D100", null);
            m_optionsList.insert(7, "2 D6", null);
            m_optionsList.insert(8, "4 D6", null);
            m_optionsList.insert(9, "4 D6 (best 3)", null);
            // The initial highlight reflects the type selected when the list is first built.
            m_optionsList.setSelectedIndex(m_state, true);

            m_optionsList.addCommand(m_aboutCommand);
            m_optionsList.addCommand(m_exitCommand);
            m_optionsList.setCommandListener(this);
        }
        
        m_display.setCurrent(m_optionsList);
        // The canvas is dropped after the list is shown; showDice builds a new one when a type is
        // selected.
        deleteDiceCanvas();
    }

    void showDice()
    {
        // set defaults to D20
        int nFaces = 20;
        int nDice = 1;
        int nTotal = 1;

        // inspect user type and change defaults as needed
        switch (m_state)
        {
            case 0:
                nFaces = 4;
                break;

            case 1:
                nFaces = 6;
                break;

            case 2:
                nFaces = 8;
                break;

            case 3:
                nFaces = 10;
                break;

            case 4:
                nFaces = 12;
                break;

            case 5:
                nFaces = 20;
                break;

            case 6:  // D100
                // D100 is two ten-sided dice, which DiceCanvas reads as tens and ones.
                nFaces = 10;
                nDice = 2;
                nTotal = 2;
                break;

            case 7:  // 2D6 
                nFaces = 6;
                nDice = 2;
                nTotal = 2;
                break;

            case 8:  // 4D6 
                nFaces = 6;
                nDice = 4;
                nTotal = 4;
                break;

            case 9:  // 4D6b3
                nFaces = 6;
                nDice = 4;
                // Four dice with three counted makes DiceCanvas drop the lowest die.
                nTotal = 3;
                break;
        }

        deleteDiceCanvas();
        try
        {
            // Construction starts image loading on a separate thread, so image read failures there
            // do not reach this catch.
            m_diceCanvas = new DiceCanvas( this, 
                nFaces, nDice, nTotal, m_lastRoll);
            m_diceCanvas.addCommand( m_rollCommand );
            m_diceCanvas.addCommand( m_changeCommand );
            m_diceCanvas.addCommand( m_aboutCommand );
            m_diceCanvas.addCommand( m_exitCommand );
            m_diceCanvas.setCommandListener( this );
            m_display.setCurrent( m_diceCanvas );
        }
        catch (IOException ex)
        {
            Alert alert = new Alert("showDice(): " + ex.toString());
            m_display.setCurrent(alert);
        }
    }

    void setLastRoll(int lastRoll)
    {
        // Holds the settled roll encoded by DiceCanvas; it is written to storage only in
        // storeState.
        m_lastRoll = lastRoll;
    }
    
    private void readState()
    {
        // Opening with false fails when no store exists yet; any failure keeps the defaults or
        // whatever was read before it.
        try
        {
            // restore the application state from record store
            RecordStore rs 
                = RecordStore.openRecordStore(STATE_NAME, false);
            // Record 1 holds two ints, the type index and then the last roll, in the order
            // storeState writes them.
            byte[] data = rs.getRecord(1);

            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bais);
            m_state = in.readInt();
            m_lastRoll = in.readInt();
            in.close();
            bais.close();
            rs.closeRecordStore();
        }
        catch (Exception ex)
        {
            // Fail gracefully - use default state
            System.out.println("readState(): " + ex.toString());
        }
    }

    private void storeState() 
    {
        try 
        {
            // Save state to RecordStore
            RecordStore rs 
                = RecordStore.openRecordStore(STATE_NAME, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeInt(m_state);
            out.writeInt(m_lastRoll);
            out.close();
            
            byte[] data = baos.toByteArray();
            try
            {
                // Overwrites record 1 when it exists; in a new store the first addRecord gets ID
                // 1, which is the record readState reads.
                rs.setRecord(1, data, 0, data.length);
            }
            catch (InvalidRecordIDException ex)
            {
                rs.addRecord(data, 0, data.length);
            }
            baos.close();
            rs.closeRecordStore();
        }
        catch (Exception ex) 
        {
            // Fail gracefully - state will not be saved
            System.out.println("storeState(): " + ex.toString());
        }
    }
    
    private void deleteDiceCanvas()
    {
        if (m_diceCanvas != null)
        {
            // Releases the images before dropping the canvas reference, so a later showDice starts
            // from a fresh canvas.
            m_diceCanvas.deleteImages();
            m_diceCanvas = null;
        }
    }
}
