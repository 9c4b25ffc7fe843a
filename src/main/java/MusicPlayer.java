import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one music resource. Without a sound device it stays silent and the game goes on.
 */
public class MusicPlayer {

    private String resource;
    private String type;
    private Player player;

    public MusicPlayer(String resource, String type) {
        this.resource = resource;
        this.type = type;
    }

    /**
     * Also after release(): the player is made again from the resource.
     */
    public void play(boolean loop) {
        try {
            if (player == null) {
                player = Manager.createPlayer(ResourceArchive.openResource(resource), type);
                player.setLoopCount(loop ? -1 : 1);
            }
            player.start();
        } catch (Exception ex) {
            System.out.println("music: " + ex);
        }
    }

    public void release() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
