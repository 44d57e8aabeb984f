/**
 * Runs ScreenSizeConverter.patchArchive for its owner when started as a thread.
 */
final class ConvertTask implements Runnable {
    private ScreenSizeConverter owner;

    ConvertTask(ScreenSizeConverter instance) {
        owner = instance;
    }

    public final void run() {
        ScreenSizeConverter.patchArchive(owner);
    }
}
