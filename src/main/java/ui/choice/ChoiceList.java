package ui.choice;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

// A full-screen list canvas implementing Choice, with soft key labels, a clock and a popup command menu
public final class ChoiceList extends Canvas implements Choice {
    // My event listener
    private CommandListener commandListener;
    
    // Command fired by the select key
    private Command defaultCommand;
    
    // All my commands
    private Vector commands;
    
    // Static (for convenience) select command
    public static final Command SELECT_COMMAND=List.SELECT_COMMAND;
    
    // The label of this menu
    private String title;
    
    // Index of the first visible item
    private int scrollOffset;
    
    // Is the display showing the date or the item index?
    boolean showingCount;
    
    // Stored string to display
    private String[] labels; // Labels of choices
    private Image images[]; // Images for choices
    private int fitPolicy; // Policy to fit images, text
    private Font[] fonts; // Fonts of items
    /**
     * Shared by all instances; used for the default line height, new items, width checks and the
     * popup menu.
     */
    private static Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM); // General font
    private int menuIndex; // The selected menu item, if any
    private int choiceType; // The styles of choice group
    private int selectedSpan; // 1-based position of the selected item within the visible page
    private boolean[] flags; // The selected flags
    /**
     * Recomputed on every paint that has items; key handling uses the count from the last paint,
     * and it starts at 1 before any paint.
     */
    private int pageSize; // Number of items contained into one page
    private int radioIndex; // The index of the selected radio item
    private int lineHeight; // Height of one line of text
    /**
     * Package-private so ScrollTicker can poll it; the ticker thread ends once paint sets it
     * false.
     */
    boolean scrolling; // A thread is working to scroll text
    private int textScroll; // Index of text chars that will be skipped upon repaint
    private boolean menuOpen; // Is the right panel menu open?
    private boolean titleHidden; // Is the title hidden?
    private int itemCount; // Number of items stored into arrays
    /**
     * Shared by all instances and reused on each paint instead of allocating new clock objects.
     */
    private static final Calendar calendar=Calendar.getInstance(); // The system clock!
    private static final Date now=new Date();
    
    public ChoiceList(String title)
    {
        super.setFullScreenMode(true);
        choiceType=Choice.IMPLICIT;
        // Four pixels of padding, so a 16-pixel font gives 20-pixel bars.
        lineHeight=font.getHeight()+4;
        // A null title becomes empty here, since setTitle ignores null.
        this.title=title==null?"":title;
        setTitle(title);
        super.setFullScreenMode(true);
        // The select key fires SELECT_COMMAND until removeCommand clears it.
        defaultCommand=SELECT_COMMAND;
        commands=new Vector(); // Initialize Command display legend
        pageSize=1;
        selectedSpan=1;
        titleHidden=false;
        // Initial capacity of 20; grow() enlarges all parallel arrays together.
        labels=new String[20];
        fonts=new Font[20];
        images=new Image[20];
        itemCount=0; // is already 0
    }
    
    // Append
    //-------
    // Just append. Return index.
    public final int append(String text, Image image) {
        // Null text is refused and reported as -1 rather than stored.
        if(text==null) return -1;
        // Growing one slot early keeps at least one unused slot after the last item.
        if (itemCount==labels.length-1)
        {
            grow();
        }
        labels[itemCount]=text;
        images[itemCount]=image;
        fonts[itemCount]=font;
        if (choiceType==Choice.MULTIPLE)
        {
            flags[itemCount]=false; // note that item has been initialized
        }
        repaint();
        // Returns the new item's index, then counts it.
        return itemCount++;
    }

    public final void delete(int itemNumber) {
        if(itemNumber<itemCount&&itemNumber>=0)
        {
            // Shifts the tail down one slot over the removed entry; every parallel array must move
            // the same way to stay aligned.
            System.arraycopy(labels,itemNumber+1,labels,itemNumber,itemCount-itemNumber-1);
            System.arraycopy(images,itemNumber+1,images,itemNumber,itemCount-itemNumber-1);
            System.arraycopy(fonts,itemNumber+1,fonts,itemNumber,itemCount-itemNumber-1);
            if (choiceType==Choice.MULTIPLE)
            {
                System.arraycopy(flags,itemNumber+1,flags,itemNumber,itemCount-itemNumber-1);
            }
        } else return;
        --itemCount;
        // If the highlight now points past the last item, moveUp pulls it back onto an existing
        // one.
        if (scrollOffset+selectedSpan>itemCount)
        {
            this.moveUp();
        }
        repaint();
    }

    public final void deleteAll() {
        // Arrays keep their capacity; stale entries are overwritten by later appends.
        itemCount=0;
        scrollOffset=0;
        selectedSpan=1;
        repaint();
    }

    public final int getFitPolicy() {
        return fitPolicy;
    }

    public final Font getFont(int itemNumber) {
        return fonts[itemNumber];
    }

    public final Image getImage(int itemNumber) {
        return images[itemNumber];
    }

    public final int getSelectedFlags(boolean[] selectedArray_return) {
        if (choiceType==Choice.MULTIPLE)
        {
            int index;
            int count=0;
            for(index=0;index<itemCount;index++)
            {
                // The assignment copies each flag into the caller's array and counts those that
                // are true.
                if (selectedArray_return[index]=flags[index])
                {
                    count++;
                }
            }
            return count;
        } else
        {
            // Only the highlighted item's entry is set; other entries keep what the caller passed
            // in.
            selectedArray_return[scrollOffset+selectedSpan-1]=true;
            return 1;
        }
    }

    public final int getSelectedIndex() {
        if (choiceType==Choice.EXCLUSIVE)
        {
            return radioIndex;
        } else if (choiceType==Choice.IMPLICIT) {
            // Absolute index: with scrollOffset 5 and selectedSpan 3 this is item 7.
            return scrollOffset+selectedSpan-1;
        } else return -1; // Multiple choice has no single selected index
    }

    public final String getString(int elementNum) {
        if(elementNum<0||elementNum>=itemCount)
        {
            return null;
        }
        return labels[elementNum];
    }

    public final void insert(int elementNum, String stringPart, Image imagePart) {
        // Positions at or past the end append; negative positions clamp to the front.
        if(elementNum>=itemCount)
        {
            this.append(stringPart,imagePart);
            repaint();
            return;
        }
        if(elementNum<0)elementNum=0;
        if (itemCount==labels.length-1)
        {
            grow();
        }
        int j;
        // Copies from the end backward so each entry moves before its slot is overwritten.
        for(j=itemCount;j>elementNum;--j)
        {
            labels[j]=labels[j-1];
            fonts[j]=fonts[j-1];
            images[j]=images[j-1];
            if (choiceType==Choice.MULTIPLE)
            {
                flags[j]=flags[j-1];
            }
        }
        ++itemCount;
        labels[elementNum]=stringPart;
        fonts[elementNum]=font;
        images[elementNum]=imagePart;
        if (choiceType==Choice.MULTIPLE)
        {
            flags[elementNum]=false; // unselected item
        }
        repaint();
    }

    public final boolean isSelected(int elementNum) {
        if(choiceType==Choice.MULTIPLE)
        {
            return flags[elementNum];
        } else if(this.getSelectedIndex()==elementNum)
        {
            return true;
        }
        return false;
    }

    public final void removeCommand(Command command) {
        // Clearing the default command stops the select key from firing a command that is no
        // longer listed.
        if(command==defaultCommand)
        {
            defaultCommand=null;
        }
        commands.removeElement(command);
    }

    public final void set(int elementNum, String stringPart, Image imagePart) {
        // Out-of-range positions and null text are ignored; the item's font is kept.
        if (elementNum<0||elementNum>=itemCount||stringPart==null)return;
        labels[elementNum]=stringPart;
        images[elementNum]=imagePart;
        repaint();
    }

    public final void setFitPolicy(int fitPolicy) {
        if(fitPolicy!=Choice.TEXT_WRAP_DEFAULT&&fitPolicy!=Choice.TEXT_WRAP_OFF&&fitPolicy!=Choice.TEXT_WRAP_ON)
            throw new IllegalArgumentException();
        this.fitPolicy=fitPolicy;
    }

    public final void setFont(int elementNum, Font font) {
        if (elementNum<0||elementNum>=itemCount||font==null)
        {
            return;
        }
        fonts[elementNum]=font;
        repaint();
    }

    public final void setSelectedFlags(boolean[] selectedArray) {
        if(choiceType==Choice.MULTIPLE)
        {
            System.arraycopy(selectedArray,0,flags,0,itemCount);
        }
    }

    public final void setSelectedIndex(int elementNum, boolean selected) {
        if (elementNum<itemCount)
        {
            if(choiceType==Choice.MULTIPLE&&selected)
            {
                flags[elementNum]=selected;
            } else if(choiceType==Choice.EXCLUSIVE)
            {
                radioIndex=elementNum;
            } else
            {
                // In implicit mode the chosen item is moved to the top of the page and
                // highlighted.
                selectedSpan=1;
                scrollOffset=elementNum;
            }
        }
        repaint();
    }

    public final int size() {
        return itemCount;
    }

    public final void addCommand(Command cmd) {
        // Ignore null and duplicate commands
        if (cmd==null||commands.contains(cmd))
        {
            return;
        }
        // Order in the vector decides the keys: entry 0 goes on the right key, entry 1 on the
        // left, and with more than two commands entries from 1 on fill the popup menu.
        int type=cmd.getCommandType();
        // The label lets an insert leave the whole block, skipping the append at its end.
        searchlabel:
        if(commands.size()>0)
        {
            // Loop through the commands
            int i;
            for(i=0;i<commands.size();i++)
            {
                Command otherCmd=(Command)commands.elementAt(i);
                // If you find a match, then place.
                if(type==otherCmd.getCommandType())
                {
                    // Within one type a larger priority value goes first; equal priorities keep
                    // insertion order.
                    if(cmd.getPriority()>otherCmd.getPriority()) // Place cmd before otherCmd
                    {
                        commands.insertElementAt(cmd,i);
                        break searchlabel;
                    }
                } else
                {
                    // This is where it gets complicated. We can't consistantly say that if
                    // the type of a command is not equal to that of another, that
                    // it goes after/before the existing one.
                    boolean placeBefore;
                    // Decides by the existing command's type whether the new one goes ahead of it;
                    // unlisted types always let it in front.
                    switch(otherCmd.getCommandType())
                    {
                        case Command.SCREEN: if(type!=Command.OK&&type!=Command.ITEM)placeBefore=true; else placeBefore=false; break;
                        case Command.BACK: if(type==Command.STOP||type==Command.EXIT)placeBefore=true; else placeBefore=false; break;
                        case Command.CANCEL: if(type==Command.STOP||type==Command.EXIT||type==Command.BACK)placeBefore=true; else placeBefore=false; break;
                        case Command.HELP: if(type!=Command.SCREEN&&type!=Command.ITEM&&type!=Command.OK)placeBefore=true; else placeBefore=false; break;
                        case Command.STOP: placeBefore=false; break;
                        case Command.EXIT: if(type==Command.STOP)placeBefore=true; else placeBefore=false; break;
                        case Command.ITEM: if(type==Command.OK)placeBefore=false; else placeBefore=true; break;
                        default: placeBefore=true; break;
                    }
                    if(placeBefore)
                    {
                        commands.insertElementAt(cmd,i);
                        break searchlabel;
                    }
                } // end else
            } // end for
            // No existing command claimed a place ahead of it, so it goes last.
            commands.addElement(cmd);
        } else
        {
            // Size is zero; add the first item
            commands.addElement(cmd);
        }
        repaint();
    }

    public final void setCommandListener(CommandListener l) {
        commandListener=l;
    }
    
    // Expand the arrays of data members so that more choice elements can be added
    private void grow()
    {
        // Capacity doubles plus ten, so 20 slots become 50; only the itemCount used entries are
        // copied.
        String tempString[]=new String[(labels.length<<1)+10];
        System.arraycopy(labels,0,tempString,0,itemCount);
        labels=tempString;
        
        Font tempFonts[]=new Font[tempString.length];
        System.arraycopy(fonts,0,tempFonts,0,itemCount);
        fonts=tempFonts;
        
        Image tempImage[]=new Image[tempString.length];
        System.arraycopy(images,0,tempImage,0,itemCount);
        images=tempImage;
        
        if(choiceType==Choice.MULTIPLE)
        {
            boolean tempFlags[]=new boolean[tempString.length];
            System.arraycopy(flags,0,tempFlags,0,itemCount);
            flags=tempFlags;
        }
    }
    
    /**
     * A held key repeats the same action, so holding a direction keeps scrolling.
     */
    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }
    
    // Shows the selected position instead of the clock in the status bar for a moment
    private void startCountdown()
    {
        // The guard keeps only one DelayedReset running; presses during that second do not extend
        // it.
        if (!showingCount)
        {
            showingCount=true;
            (new DelayedReset(this)).start();
        }
    }
    
    public final void keyPressed(int key) {
        switch(key)
        {
            // This key and # act as the right key, which fires command 0, the one labelled on the
            // right.
            case -7:
            case Canvas.KEY_POUND: {
                // A hidden title or open menu is dismissed first, so that press never reaches a
                // command.
                if (titleHidden)
                {
                    titleHidden=false;
                } else if (menuOpen)
                {
                    menuOpen=false;
                } else if(commandListener!=null&&commands.size()>0) // Get command 0
                {
                    commandListener.commandAction((Command)commands.elementAt(0),this);
                }
                break;
            }
            case -6:
            case Canvas.KEY_STAR: {
                // Show the title again, or run the menu command, or open the menu
                if (titleHidden)
                {
                    titleHidden=false;
                } else if (menuOpen)
                { // The popup menu is open. This is really the second part,
                  // as selecting the item is the first step.
                    menuOpen=false;
                    repaint();
                    // menuIndex counts from command 1, because command 0 stays on the right key.
                    if (commandListener!=null)
                    {
                        commandListener.commandAction((Command)commands.elementAt(menuIndex+1),this);
                    }
                } else if (commands.size()>2)
                { // Open and draw the popup menu
                    // With three or more commands the left key opens the popup instead of firing
                    // command 1.
                    menuOpen=true;
                } else if(commandListener!=null&&commands.size()>1) // get command 1 if there are no more commands for the menu
                {
                    // With exactly two commands, command 1 is fired directly.
                    commandListener.commandAction((Command)commands.elementAt(1),this);
                }
                break;
            }
            case -5:     // Enter
            case Canvas.KEY_NUM5: {
                // Default command or toggle check
                if (menuOpen)
                {
                    // While the menu is open, select acts like the left key and runs the
                    // highlighted menu entry.
                    keyPressed(Canvas.KEY_STAR);
                } else
                {
                    // Implicit lists fire the default command and stop here; without a listener or
                    // default command they fall through and nothing changes.
                    if (choiceType==Choice.IMPLICIT)
                    if (commandListener!=null&&defaultCommand!=null)
                    {
                        commandListener.commandAction(defaultCommand,this);
                        break;
                    }

                    int realIndex=scrollOffset+selectedSpan-1;
                    if (choiceType==Choice.MULTIPLE)
                    { // Toggle selected flag
                        flags[realIndex]=!flags[realIndex];
                    } else if (choiceType==Choice.EXCLUSIVE)
                    { // For radio, this is like the select command
                        // A second select on the already chosen radio item fires the default
                        // command; otherwise the press only moves the choice.
                        if (radioIndex==realIndex&&commandListener!=null&&defaultCommand!=null)
                        {
                            commandListener.commandAction(defaultCommand,this);
                        } else radioIndex=realIndex;
                    }
                }
                break;
            }
            case -4:     // Page down
            case Canvas.KEY_NUM6: {
                // If all items fit on one page, jump between the first and the last item
                if(!menuOpen)
                {
                    // Everything fits on one page: jump between the first and the last item.
                    if (itemCount<=pageSize)
                    {
                        scrollOffset=0;
                        selectedSpan=selectedSpan==1?itemCount:1;
                    } else if (pageSize+scrollOffset+selectedSpan<=itemCount)
                    {
                        // A full page forward still lands on an item, so the highlight keeps its
                        // row on the page.
                        scrollOffset+=pageSize;
                    } else
                    {
                        // Near the end: wrap to the top if the current page already shows the last
                        // item, else move on and highlight the last item.
                        if (itemCount-scrollOffset<=pageSize)
                        {
                            scrollOffset=0;
                            selectedSpan=1;
                        } else
                        {
                            // With 10 items, pageSize 4, scrollOffset 4 and selectedSpan 3, this
                            // gives scrollOffset 8 and selectedSpan 2, that is item 9.
                            scrollOffset+=pageSize;
                            selectedSpan=itemCount-scrollOffset;
                        }
                    }
                    startCountdown();
                }
                break;
            }

            case -3:     // Page up
            case Canvas.KEY_NUM4: {
                if(!menuOpen)
                {
                    if (itemCount<=pageSize)
                    {
                        scrollOffset=0;
                        selectedSpan=(selectedSpan==1?itemCount:1);
                    } else if (scrollOffset>=pageSize)
                    {
                        // Back one page, keeping the highlight's row on the page.
                        scrollOffset-=pageSize;
                    } else
                    {
                        // Inside the first page, go to the top; already at the top, wrap to the
                        // last page with its first item highlighted.
                        if (scrollOffset>0)
                        {
                            scrollOffset=0;
                        } else if(itemCount>0)
                        {
                            scrollOffset=Math.max(0,itemCount-pageSize);
                        }
                        selectedSpan=1;
                    }
                    startCountdown();
                }
                break;
            }

            case -2:     // Down
            case Canvas.KEY_NUM8: {
                if(!menuOpen)
                {
                    // The highlight moves within the page until its bottom row, then the page
                    // scrolls by one item; past the last item it wraps to the top.
                    if (selectedSpan<pageSize)
                    {
                        if (selectedSpan+scrollOffset<itemCount)
                        {
                            ++selectedSpan;
                        } else {
                            scrollOffset=0;
                            selectedSpan=1;
                        }
                    } else if (selectedSpan+scrollOffset<itemCount)
                    {
                        ++scrollOffset;
                    } else {
                        scrollOffset=0;
                        selectedSpan=1;
                    }
                    startCountdown();
                } else
                {
                    // The menu is drawn from the bottom up, so Down steps to a lower entry and
                    // wraps to the last one, commands.size()-2.
                    --menuIndex;
                    if(menuIndex<0)menuIndex=commands.size()-1-1;
                }
                break;
            }
            case -1:     // Up
            case Canvas.KEY_NUM2: {
                if(!menuOpen)
                {
                    moveUp();
                    startCountdown();
                } else
                {
                    // Up moves to a higher entry, drawn higher on screen, and wraps to the first.
                    ++menuIndex;
                    if(menuIndex>commands.size()-1-1)menuIndex=0;
                }
                break;
            }
            case Canvas.KEY_NUM0: {
                // While hidden, the title, clock and soft key labels are not drawn and items get
                // nearly the full height.
                titleHidden=(!titleHidden);
                break;
            }
        }
        repaint();
    }
    
    /**
     * Moves the highlight up one row, scrolling at the top row and wrapping to the last item from
     * the first.
     */
    private void moveUp()
    {
        if(selectedSpan>1)
        {
            --selectedSpan;
        } else if(scrollOffset>0) {
            --scrollOffset;
        } else if (itemCount>0)
        {
            // With 10 items and pageSize 4 this gives scrollOffset 6 and selectedSpan 4, that is
            // item 9.
            scrollOffset=Math.max(0,itemCount-pageSize);
            selectedSpan=itemCount-scrollOffset;
        }
    }
    
    // The drawing code
    //--------------------
    protected final void paint(Graphics g) {
        // Initialize and prepare the state
        int screenWidth=super.getWidth();
        int screenHeight=super.getHeight();
        // Clear the canvas
        g.setColor(0); // Black background
        g.fillRect(0,0,screenWidth,screenHeight); // Fill screen black
        g.setColor(535752192); // Text color for other drawing operations
        g.setFont(font);
        // Draw what we can
        int position=(titleHidden?0:lineHeight)+1;
        // With the title shown, room is kept for the bottom bar: screenHeight minus twice the font
        // height, plus 4.
        int maxY=(titleHidden?screenHeight-4:screenHeight-(font.getHeight()<<1)+4);
        if (itemCount>0) // There exists at least one element
        {
            // Counted up again by the loop below as items are drawn.
            pageSize=0; // This will be recalculated
            
            /*
            The information given by .paint:
                -position: top of item being drawn
            */
            int index;
            Image image;
            int itemHeight;
            // Only each item's top is tested against maxY, so the last drawn item may extend below
            // it.
            for(index=scrollOffset;index<itemCount&&position<maxY;index++,position+=itemHeight,pageSize++)
            {
                Font tempFont=fonts[index];
                image=images[index];
                // An item is as tall as its font or its image, whichever is larger, plus 4 pixels.
                itemHeight = tempFont.getHeight();
                int fontHeight=tempFont.getHeight();
                if(image!=null&&image.getHeight()>itemHeight)
                {
                    itemHeight=image.getHeight();
                }
                itemHeight+=4;
                
                g.setFont(tempFont);
                
                String text=labels[index];
                // If this is the selected item and its text is too wide for the screen, scroll it
                if(index==scrollOffset+selectedSpan-1)
                {
                    // Select this one.
                    // Simple gradient background for the selected item
                    int rgbhex=0x10771010;
                    // 80/itemHeight is integer division and int shifts use only the low five bits,
                    // so <<80 acts as <<16; with itemHeight 20 each line takes 0x40000 off the
                    // color.
                    int unitPixelHeight=80/itemHeight<<80;
                    int y;
                    // Draw line by line so that the color changes along the height.
                    for(y=position+itemHeight;y>position;--y)
                    {
                        g.setColor(rgbhex-=unitPixelHeight); // Same color on the same line
                        g.drawLine(0,y,screenWidth,y);
                    }
                    g.setColor(535752192);
                    // Text too wide for the row starts the ticker on the first paint and later
                    // paints drop one more leading character each; a label that fits clears
                    // scrolling, which stops the ticker.
                    if(15+(image==null?0:image.getWidth())+tempFont.stringWidth(text)>screenWidth)
                    {
                        if(!scrolling)
                        {
                            textScroll=0;
                            scrolling=true;
                            new ScrollTicker(this).start();
                        } else
                        {
                            // Once the rest fits or the text runs out, scrolling starts again from
                            // the first character.
                            if(textScroll<text.length()&&20+(image==null?0:image.getWidth())+tempFont.stringWidth(text.substring(textScroll))>screenWidth)
                            {
                                text=text.substring(++textScroll);
                            } else textScroll=0;
                        }
                        
                    } else scrolling=false;
                }
                // To draw the label of the item, we must
                // know its height
                int y = position + (itemHeight-tempFont.getHeight())/2;
                
                // Draw the radio button or checkbox
                if (choiceType==Choice.IMPLICIT)
                {
                    // Implicit items have no indicator, so the image and text start at the left
                    // border.
                    if(image!=null)g.drawImage(image,2,position+2/*border*/,Graphics.LEFT | Graphics.TOP);
                    g.drawString(text,3 /*border*/+(image==null?0:image.getWidth()),y,Graphics.LEFT | Graphics.TOP);
                } else if (choiceType==Choice.EXCLUSIVE)
                {
                    // The radio circle is about one text line high; the filled dot marks
                    // radioIndex.
                    g.drawArc(2,y,fontHeight-2,fontHeight-2,0,360);
                    if(radioIndex==index)g.fillArc(7,y+5,fontHeight-10,fontHeight-10,0,360);
                    // Draw the image
                    if(image!=null)g.drawImage(image,fontHeight+2/*border*/,position+2,Graphics.LEFT | Graphics.TOP);
                    g.drawString(text,5+fontHeight/*border*/+(image==null?0:image.getWidth()),position+(itemHeight-tempFont.getHeight())/2,Graphics.LEFT | Graphics.TOP);
                } else
                {
                    // The checkbox is a font-height square; the two lines inside form a check mark
                    // for set flags.
                    g.drawRect(2,y,fontHeight,fontHeight);
                    if(flags[index])
                    {
                        // Draw this item check mark with two lines
                        g.setColor(520097791);
                        g.drawLine(3,y+fontHeight/2,fontHeight/2+1,y+fontHeight-1);
                        g.drawLine(fontHeight+2,y+2,fontHeight/2+1,y+fontHeight-1);
                    }
                    // Image and text start after an offset of the full item height, past the
                    // checkbox.
                    if(image!=null)g.drawImage(image,itemHeight+2/*border*/,position+2,Graphics.LEFT | Graphics.TOP);
                    // Draw the text
                    g.setColor(535752192);
                    g.drawString(text,5+itemHeight/*border*/+(image==null?0:image.getWidth()),position+(itemHeight-tempFont.getHeight())/2,Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // We will draw the menu at the end.
        
        // We will draw the title later cause it goes over the content
        
        // Draw labels: this depends on the number of commands.
        position=screenHeight-lineHeight;
        if(!titleHidden)
        {
            // Gradient bars behind the title and the soft key labels
            int relGradient=170/(lineHeight)+1;
            // With lineHeight 20, relGradient is 9; each <<80 acts as <<16, so rgbincrement is
            // 0x090009, added to the color on every row.
            int rgbincrement=relGradient|relGradient<<80|relGradient<<80;
            int relColor=0;
            // The top bar is drawn from its bottom row upward and the bottom bar from its top row
            // down, so in both the color value grows toward the screen edge.
            for(int row=lineHeight;row>=0;--row)
            {
                g.setColor(relColor+=rgbincrement);
                g.drawLine(0,row,screenWidth,row);
            }
            relColor=0;
            for(int row=position;row<=screenHeight;++row)
            {
                g.setColor(relColor+=rgbincrement);
                g.drawLine(0,row,screenWidth,row);
            }
            // Soft key labels and the status text sit 2 pixels below the top of the bottom bar.
            position+=2;
            g.setColor(521129164);
            g.drawString(title,screenWidth>>1,2,Graphics.HCENTER | Graphics.TOP); // Draw centered at position y=2
            String dateString;
            // For a second after a scroll key the bar shows the 1-based position and total, such
            // as 3/10, instead of the clock.
            if (showingCount)
            {
                dateString=(getSelectedIndex()+1)+"/"+itemCount;
            } else
            {
                now.setTime(System.currentTimeMillis());
                calendar.setTime(now);
                StringBuffer temp=new StringBuffer();
                // add hour
                int hour=calendar.get(Calendar.HOUR_OF_DAY);
                // Zero-padded 24-hour time, so 9:05 shows as 09:05.
                if(hour<10)temp.append('0');
                temp.append(hour).append(':');
                // add minute
                int minute=calendar.get(Calendar.MINUTE);
                if(minute<10)temp.append('0');
                temp.append(minute);
                // copy it all to string
                dateString=temp.toString();
            }
            g.drawString(dateString,screenWidth>>1,position,Graphics.HCENTER | Graphics.TOP);
        }
        
        // Draw command labels
        int commandCount=commands.size();
        if(commandCount>0)
        {
            if(!menuOpen)
            {
                // Left label: command 1, or the menu label when there are more commands;
                // right label: command 0
                if(!titleHidden)
                {
                    // With more than two commands the left label is a fixed menu label rather than
                    // a command's own.
                    if(commandCount>1)g.drawString(commandCount>2?"Опции":((Command)commands.elementAt(1)).getLabel(),2,position,Graphics.LEFT | Graphics.TOP);
                    g.drawString(((Command)commands.elementAt(0)).getLabel(),screenWidth-2,position,Graphics.RIGHT | Graphics.TOP);
                }
            } else
            {
                if(commandCount>1)
                {
                    // While the menu is open the bar shows fixed labels for its two keys.
                    g.drawString("Выбрать",2,position,Graphics.LEFT | Graphics.TOP);
                    g.drawString("Отмена",screenWidth-2,position,Graphics.RIGHT | Graphics.TOP);
                }
                // Draw the menu
                // Measure the popup box
                int maxLabelWidth=0;
                int j;
                // The box is as wide as the longest label from command 1 on, plus 4 pixels.
                for(j=1;j<commands.size();j++)
                {
                    String label=((Command)commands.elementAt(j)).getLabel();
                    if(font.stringWidth(label)>maxLabelWidth)maxLabelWidth=font.stringWidth(label);
                }
                maxLabelWidth+=4;
                // Do this by summing the items' heights
                int boxHeight=3;
                // Each entry takes lineHeight-2 pixels; with lineHeight 20 and 4 commands the box
                // is 3+18*3 = 57 high.
                boxHeight+=(lineHeight-2)*(commands.size()-1);
                // The box sits just above the bottom bar.
                int boxTop=screenHeight-lineHeight-boxHeight-1; // Include border
                g.setColor(535752192);
                g.drawRect(0,boxTop,maxLabelWidth,boxHeight);
                g.setColor(521054890);
                g.fillRect(0+1,boxTop+1,maxLabelWidth-1,boxHeight-1);
                
                // Draw each item
                g.setColor(0);
                int offsetY=boxHeight+boxTop;
                // Entry j is drawn (lineHeight-2)*j above the box bottom, so command 1 is the
                // lowest.
                for(j=1;j<commands.size();j++)
                {
                    // We want the least offsetY to be (lineHeight-2), so
                    g.drawString(((Command)commands.elementAt(j)).getLabel(),2,offsetY-(lineHeight-2)*j,Graphics.LEFT | Graphics.TOP);
                }
                
                // Highlight the selected item
                g.setColor(0);
                // The highlighted entry is redrawn in inverted colors over a dark bar.
                g.fillRect(1,offsetY-1-(lineHeight-2)*(menuIndex+1),maxLabelWidth-1,lineHeight-1);
                g.setColor(521054890);
                g.drawString(((Command)commands.elementAt(menuIndex+1)).getLabel(),2,offsetY-(lineHeight-2)*(menuIndex+1),Graphics.LEFT | Graphics.TOP);
            }
        }
        
    } // End method paint
    
    // From List
    public final void setTitle(String title) {
        // Simply set
        if (title!=null)
        {
            // A null title leaves the current one unchanged.
            this.title=title;
        }
    }
}
