package ui.choice;

// Switches the ChoiceList status bar back to the clock after a second
public final class DelayedReset extends Thread {
    private ChoiceList canvas;
    
    public DelayedReset(ChoiceList canvas)
    {
        this.canvas=canvas;
    }
    
    public final void run()
    {
        try {
            // After one second the bar returns to the clock, even if the sleep is interrupted.
            Thread.sleep(1000);
        } catch (Exception err){}
        canvas.showingCount=false;
        canvas.repaint();
    }
}
