/*
 * Draws and animates a set of dice for one dice type, and computes and shows the roll total. The
 * constructor starts a background thread that loads one image per face, then either decodes a
 * saved roll or rolls at once; paint shows a loading message until the loader clears the loading
 * flag. A fire key, a pointer press or the midlet's roll command starts a timer whose task ticks
 * every 100 ms and rerolls with changed faces until the countdown ends. The final roll is encoded
 * and handed back to the midlet so it can be saved. Die values are kept as zero-based face indexes
 * that also index the image array.
 */
package dice;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DiceCanvas extends Canvas {

    private Random    m_random;
    private DiceMidlet m_midlet;
    
    /**
     * Faces per die; every stored die value lies in 0 to m_nFaces - 1.
     */
    private int       m_nFaces;
    private int       m_nDice;
    /**
     * Number of dice counted in the total; when it is smaller than m_nDice, updateTotal drops the
     * lowest die, as in best 3 of 4.
     */
    private int       m_nTotal;
    private int       m_imageSize;
    
    private Image[]   m_images;
    /**
     * One zero-based face index per die, used as the image index and, plus one, as the pip value.
     */
    private int[]     m_currRoll;
    private int       m_currTotal;
    private Font      m_font;
    private Timer     m_timer;
    /**
     * Remaining animation ticks; zero means the dice have settled and the total may be drawn.
     */
    private int       m_nRolls;

    /**
     * Set by the loader thread when loading ends; paint reads it to choose between the loading
     * message and the dice.
     */
    private boolean   m_loadingImages;
    /**
     * Checked by the loader between images to stop early and to skip the final repaint.
     */
    private boolean   m_abortImageLoading;
    
    private DiceCanvasTask m_task;
    
    /**
     * Height in pixels of the strip at the top that holds the total when more than one die is
     * shown.
     */
    private final int TOTAL_ROW_HEIGHT = 24;
            
    DiceCanvas(DiceMidlet midlet, int faces, int dice, int total, 
                int lastRoll) 
        throws IOException
    {
        m_random = new Random();
        
        m_midlet = midlet;
        m_nFaces = faces;
        m_nDice  = dice;

        // Get size of dice images - they come in two sizes: 80x80 and 160x160
        m_imageSize = (m_nDice > 1) ? 80 : 160;
        
        m_nTotal = total;
        m_images = new Image[ m_nFaces ];
        m_currRoll = new int[ m_nDice ];
        m_font = Font.getFont(Font.FACE_SYSTEM,
                               Font.STYLE_BOLD,
                               Font.SIZE_LARGE);
        

        // Load images in background thread
        m_loadingImages = true;
        m_abortImageLoading = false;
        // The loader runs alongside the rest of the constructor, so the first roll below is
        // computed before any image exists; paint waits on m_loadingImages before drawing the
        // dice.
        new Thread( new DiceImageLoader(this) ).start();

        // Restore the last roll from the midlet, if there is one
        if (lastRoll >= 0) {
            // A nonnegative lastRoll is an encoding made by setLastRoll for the same dice type;
            // otherwise roll(false) picks fresh values and reports them to the midlet.
            setCurrRoll( lastRoll );
        }
        else {
            // Roll dice immediately
            roll(false);
        }
    }
    
    /**
     * Clears the image area to white, then shows either the loading message or the total strip and
     * the dice, laid out by count; only counts 1 to 4 are drawn.
     */
    public void paint(Graphics g) {
        int width  = getWidth();
        int height = getHeight();
        int imageArea_top = 0;
        int imageArea_left = 0;
        int imageArea_width = width;
        int imageArea_height = height;
        
        // Draw image area background to be all white to match dice images
        g.setColor(0xFFFFFF);
        // With several dice and images ready, the top TOTAL_ROW_HEIGHT pixels are kept for the
        // total strip; for example, a height of 320 gives an image area starting at y 24 with
        // height 296.
        if ((m_nDice > 1) && (m_loadingImages == false)) {
            imageArea_top = TOTAL_ROW_HEIGHT;
            imageArea_height = height - TOTAL_ROW_HEIGHT;
            g.fillRect(imageArea_left, imageArea_top, 
                       imageArea_width, imageArea_height);
        }
        else {
            g.fillRect(imageArea_left, imageArea_top, 
                       imageArea_width, imageArea_height);
        }
        
        // Display "Loading..." if the images are not loaded yet
        if (m_loadingImages)
        {
            g.setFont(m_font);
            g.setColor(0x000000);
            g.drawString("Loading...", 
                         width / 2, height / 2, Graphics.BASELINE+Graphics.HCENTER);
        }
        else
        {
            // Display rollTotal if dice > 1
            if (m_nDice > 1)
            {
                // Draw blue background with white foreground for rollTotal
                g.setColor(0x000080);
                g.fillRect(0, 0, width, TOTAL_ROW_HEIGHT);
                
                // Draw the total only when animation has finished
                if (m_nRolls == 0) {
                    // Figure out string to show for total.  Consider best 3 of 
                    // 4 case.
                    String totalStr = "Total: " + m_currTotal;
                    // Fewer counted dice than rolled means the lowest die is dropped, so the label
                    // names the count, for example "Best 3: 13".
                    if (m_nTotal < m_nDice) {
                        totalStr = "Best " + m_nTotal + ": " + m_currTotal;
                    }
                    
                    // Draw the total
                    g.setFont(m_font);
                    g.setColor(0xFFFFFF);
                    // A y of (24 - fontHeight + 1) / 2 centers the text vertically in the strip; a
                    // font height of 20 gives y = 2.
                    g.drawString(totalStr, 
                                 width / 2, (TOTAL_ROW_HEIGHT - m_font.getHeight()+1)/2, 
                                 Graphics.TOP | Graphics.HCENTER);
                }
            }
            
            // Draw the appropriate dice images
            switch (m_nDice)
            {
            case 1:
                {
                    int dieCenterX = imageArea_left + imageArea_width / 2;
                    // If the area is taller than the image, the die is centered in it; otherwise
                    // the die's top edge sits at the area top.
                    int dieCenterY = (imageArea_height > m_imageSize) 
                                      ? imageArea_top + imageArea_height / 2 
                                      : imageArea_top + m_imageSize / 2;
                    g.drawImage( m_images[m_currRoll[0]],
                        dieCenterX, dieCenterY, 
                        Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
                
            case 2:
                {
                    // When half the width can hold an image, the dice sit at one quarter and three
                    // quarters of the width; for example, width 240 with 80-pixel images gives
                    // centers 60 and 180, the second mirrored as width - x. Otherwise the center
                    // is (width - imageSize) / 2 from the left.
                    int dieCenterX = (imageArea_width / 2 > m_imageSize) 
                                      ? imageArea_left + imageArea_width / 4 
                                      : imageArea_left + (imageArea_width - m_imageSize) / 2;
                    int dieCenterY = (imageArea_height > m_imageSize) 
                                      ? imageArea_top + imageArea_height / 2 
                                      : imageArea_top + m_imageSize / 2;
                    g.drawImage( m_images[m_currRoll[0]], 
                        dieCenterX, dieCenterY, 
                        Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage( m_images[m_currRoll[1]], 
                        width - dieCenterX, dieCenterY, 
                        Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
                
            case 3:
                // Three dice form a triangle: two on the upper quarter line at one quarter and
                // three quarters of the width, and one centered on the lower three-quarter line,
                // with no size check.
                g.drawImage( m_images[m_currRoll[0]], 
                    imageArea_left + imageArea_width / 4, imageArea_top + imageArea_height / 4, 
                    Graphics.VCENTER | Graphics.HCENTER );
                g.drawImage( m_images[m_currRoll[1]], 
                    imageArea_left + 3 * imageArea_width / 4, imageArea_top + imageArea_height / 4, 
                    Graphics.VCENTER | Graphics.HCENTER );
                g.drawImage( m_images[m_currRoll[2]], 
                    imageArea_left + imageArea_width / 2, imageArea_top + 3 * imageArea_height / 4, 
                    Graphics.VCENTER | Graphics.HCENTER );
                break;
                
            case 4:
                {
                    // Four dice form a 2 by 2 grid; the columns follow the two-dice rule, and the
                    // rows go at quarter heights when half the area is taller than the image,
                    // otherwise at one half and one and a half image heights below the area top.
                    int dieCenterLeftX = (imageArea_width / 2 > m_imageSize) 
                                          ? imageArea_left + imageArea_width / 4 
                                          : imageArea_left + (imageArea_width - m_imageSize) / 2;
                    int dieCenterTopY  = (imageArea_height / 2 > m_imageSize) 
                                          ? imageArea_top + imageArea_height / 4 
                                          : imageArea_top + m_imageSize / 2;
                    int dieCenterBottomY  = (imageArea_height / 2 > m_imageSize) 
                                          ? imageArea_top + 3 * imageArea_height / 4 
                                          : imageArea_top + 3 * m_imageSize / 2;
                    g.drawImage( m_images[m_currRoll[0]], 
                        dieCenterLeftX, dieCenterTopY, 
                        Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage( m_images[m_currRoll[1]], 
                        width - dieCenterLeftX, dieCenterTopY, 
                        Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage( m_images[m_currRoll[2]], 
                        dieCenterLeftX, dieCenterBottomY, 
                        Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage( m_images[m_currRoll[3]], 
                        width - dieCenterLeftX, dieCenterBottomY, 
                        Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            }
        }
    }

    /**
     * Starts a roll.
     */
    void startRoll()
    {
        // A countdown of 5 gives four ticks of changing faces and a fifth tick that settles the
        // roll; a new roll during an animation restarts the countdown on the running timer rather
        // than adding a second timer.
        m_nRolls = 5;
        
        // If the timer is not running, start it up
        if (m_timer == null) {
            m_timer = new Timer();
            // Creating the task also switches the canvas to full screen mode.
            m_task = new DiceCanvasTask(this);
            // The first tick comes after 100 ms and then every 100 ms, on the timer's own thread.
            m_timer.schedule(m_task, 100, 100);
        }
    }
    
    /**
     * Updates the state of the animation.  Called on each timer tick.
     */
    void updateAnimation()
    {
        // Runs on the timer thread before each reroll; at 0 the timer is cancelled and cleared so
        // the next startRoll creates a new one, while the current tick still finishes its reroll
        // and repaint.
        m_nRolls--;
        if (m_nRolls <= 0) {
            m_nRolls = 0;
            
            // Kill timer
            if (m_timer != null) {
                m_timer.cancel();
            }
            m_timer = null;
        }
    }


    // from Runnable.  Not in GUI thread
    void loadImages() throws IOException
    {
        // File names follow /images<size>/D<faces>-<NN>.jpg with a two-digit, one-based index; for
        // example, a single D20 loads /images160/D20-01.jpg through /images160/D20-20.jpg.
        String imagePrefix = "/images" + m_imageSize + "/";
        for (int im = 0; (im < m_nFaces) && (m_abortImageLoading == false) ; im++)
        {
            // Prefixing "00" and keeping the last two characters pads to two digits: index 0 gives
            // "001", then "01", and index 19 gives "0020", then "20".
            String sequence = ("00" + (im + 1));
            sequence = sequence.substring(sequence.length() - 2);
            String fileName = imagePrefix + "D" + m_nFaces + "-" + sequence + ".jpg"; 
            // An IOException here ends the loop and passes to DiceImageLoader, leaving
            // m_loadingImages true.
            m_images[ im ] = Image.createImage( fileName ); 
        }
        
        // Cleared even after an abort, so paint stops showing the loading message.
        m_loadingImages = false;
        
        // Only repaint if loading wasn't aborted
        if (m_abortImageLoading == false) {
            repaint();
        }
    }

    void deleteImages() 
    {
        // Drops the image references so the images can be garbage collected; the midlet calls this
        // when it discards the canvas.
        for (int im = 0; im < m_nFaces; im++) 
        {
            m_images[ im ] = null;
        }
    }
    
    /**
     * Rolls dice.
     * @param bNewDice  true if dice should have a different value from
     * current roll.
     */
    private void roll(boolean bNewDice)
    {
        // roll the dice
        for (int i = 0; i < m_nDice; i++)
        {
            // With bNewDice, a value is redrawn until it differs from the die's current face, so
            // each animation frame visibly changes every die.
            while (true)
            {
                // The magnitude of a random int modulo m_nFaces gives a zero-based face index; for
                // example, -17 with 6 faces becomes 17 % 6 = 5, shown as a 6.
                int rand = m_random.nextInt();
                if (rand < 0)
                {
                    // abs value
                    rand = -rand;
                }   
                
                int newVal = rand % m_nFaces;
                if ((bNewDice == false) || (m_currRoll[i] != newVal)) 
                {
                    m_currRoll[i] = newVal;
                    break;
                }
            }
        }
        
        // The total is recomputed on every tick because each tick's repaint may draw it.
        updateTotal();
        
        if (bNewDice == false) {
            // Only settled rolls are reported to the midlet, so the animation frames are never
            // saved.
            setLastRoll();
        }
    }
    
    private void updateTotal()
    {
        // handle two ten-faced diced 
        if (m_nDice == 2 && m_nFaces == 10)
        {
            // Two ten-sided dice read as tens and ones, each face index plus one taken modulo 10;
            // for example, indexes 3 and 6 give 40 + 7 = 47, and indexes 9 and 9 give 0, which is
            // read as 100.
            int tens = ((m_currRoll[0] + 1) % 10) * 10;
            int ones = (m_currRoll[1] + 1) % 10;
            m_currTotal = tens + ones;
            if (m_currTotal == 0) {
                m_currTotal = 100;
            }
        }
        else
        {
            // calc roll total
            m_currTotal = 0;
            // Sums the pip values; for example, 4D6 best 3 with indexes 5, 2, 0 and 3 sums 6 + 3 +
            // 1 + 4 = 14, then removes exactly one die, the lowest pip of 1, for 13.
            for (int i = 0; i < m_nDice; i++)
            {
                // add 1 since total should include faces that range from 1 to X
                m_currTotal += m_currRoll[i] + 1;
            }
            
            // subtract lowest roll if appropriate
            if (m_nTotal < m_nDice) {
                // find lowest value
                int lowest = m_currRoll[0];
                for (int j = 1; j < m_nDice; ++j) {
                    if (m_currRoll[j] < lowest) {
                        lowest = m_currRoll[j];
                    }
                }
                // subtract lowest
                m_currTotal -= lowest + 1;
            }
        }
    }
    
    /**
     * Informs the midlet about the last roll so that it can be saved.
     */
    private void setLastRoll()
    {
        // Encodes the dice as a base-m_nFaces number with the first die most significant; for
        // example, 4D6 indexes 2, 0, 5 and 1 give ((2*6+0)*6+5)*6+1 = 463.
        int lastRoll = 0;
        for (int i = 0; i < m_nDice; i++)
        {
            lastRoll = lastRoll * m_nFaces + m_currRoll[i];
        }
        m_midlet.setLastRoll(lastRoll);
    }
    
    /**
     * Given an int that represents the roll on a set of dice, figure
     * out the number to place on each of these dice
     */
    private void setCurrRoll(int roll)
    {
        // Reverses setLastRoll by peeling off the least significant digit into the last die; 463
        // yields 1, 5, 0 and 2 for dice 3 down to 0.
        for (int i = m_nDice - 1; i >= 0; --i)
        {
            m_currRoll[i] = roll % m_nFaces;
            roll /= m_nFaces;
        }
        
        // Only the total is recomputed; nothing is reported to the midlet, since the midlet
        // supplied this value.
        updateTotal();
    }


    /*
     * From Canvas
     */

    /**
     * @see Canvas#keyPressed(int)
     */
    protected void keyPressed(int keyCode) {
        // Game actions map device keys to FIRE and LEFT; FIRE rolls and LEFT returns to the type
        // list.
        int action = getGameAction(keyCode);
        if (action == Canvas.FIRE) {
            startRoll();
        }
        else if (action == Canvas.LEFT) {
            m_midlet.showList();
        }
    }

    /**
     * @see Canvas#keyReleased(int)
     */
    protected void keyReleased(int keyCode) {
    }

    /**
     * @see Canvas#keyRepeated(int)
     */
    protected void keyRepeated(int keyCode) {
    }

    /**
     * @see Canvas#pointerDragged(int, int)
     */
    protected void pointerDragged(int x, int y) {
    }

    /**
     * @see Canvas#pointerPressed(int, int)
     */
    protected void pointerPressed(int x, int y) {
        // Roll the dice
        startRoll();
    }

    /**
     * @see Canvas#pointerReleased(int, int)
     */
    protected void pointerReleased(int x, int y) {
    }
    
    /**
     * Runs loadImages off the UI thread; a failed image load is only printed to standard output.
     */
    class DiceImageLoader implements Runnable
    {
        private DiceCanvas m_diceCanvas;
        
        DiceImageLoader(DiceCanvas diceCanvas)
        {
            m_diceCanvas = diceCanvas;
        }
            
        public void run()
        {
            try
            {
                m_diceCanvas.loadImages();
            }
            catch (IOException ex)
            {
                System.out.println(ex.toString());
            }
        }
    }
    
    // Timer task that animates a roll; switches the canvas to full screen mode.
    static class DiceCanvasTask extends TimerTask 
    {
        private DiceCanvas m_canvas;
        
        DiceCanvasTask(DiceCanvas canvas) {
            m_canvas = canvas;
            canvas.setFullScreenMode(true);
        }
        
        /**
         * Each tick counts down before rerolling, so the last tick sees m_nRolls at 0 and makes
         * the final roll that gets saved.
         */
        public void run() {
            m_canvas.updateAnimation();
            boolean bNewDice = m_canvas.m_nRolls != 0;
            m_canvas.roll(bNewDice);
            m_canvas.repaint();
        }
    }

    
}
