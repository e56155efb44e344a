/*
 * Holds an optional controller and forwards start, stop, pause and release to it. With none set,
 * these calls do nothing and isPlaying returns false. The wrapped controller can be replaced at
 * any time with setController.
 */
package vallelin.sdk;

class ControllerWrapper<T extends XappController> implements XappController {
    T controller;

    public ControllerWrapper() {
        setController(null);
    }

    /**
     * Passing null clears the controller, which is what the constructor does.
     */
    public void setController(T controller) {
        this.controller = controller;
    }

    public final boolean hasController() {
        return controller != null;
    }

    @Override
    public boolean isPlaying() {
        return controller != null && controller.isPlaying();
    }

    @Override
    public void pause() {
        if (controller != null) controller.pause();
    }

    @Override
    public void release() {
        if (controller != null) controller.release();
    }

    @Override
    public void start() {
        if (controller != null) controller.start();
    }

    @Override
    public void stop() {
        if (controller != null) controller.stop();
    }
}
