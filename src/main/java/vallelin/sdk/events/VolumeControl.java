package vallelin.sdk.events;

/**
 * Volumes are passed straight through to the player, so the range rules are those of the
 * underlying player.
 */
public interface VolumeControl {

    /**
     * Sets the player volume on the left and right channels.
     *
     * @param leftVolume Left channel volume.
     * @param rightVolume Right channel volume.
     */
    public void setVolume(float leftVolume, float rightVolume);

}
