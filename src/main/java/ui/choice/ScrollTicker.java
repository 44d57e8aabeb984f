package ui.choice;

// Repaints the list every half second while the selected text is scrolling.
public final class ScrollTicker extends Thread {
    private ChoiceList canvas;
    
    public ScrollTicker(ChoiceList canvas)
    {
        this.canvas=canvas;
    }
    
    public final void run()
    {
        // Repaints every 500 ms until paint clears scrolling; interruptions are ignored and the
        // loop goes on.
        while(canvas.scrolling)
        {
            try{
                Thread.sleep(500);
                canvas.repaint(); // Redraw
            } catch(Exception err){}
        }
    }
}
