/*
 * Checks the start-up path into the main menu, and that `readImage` puts pictures together whole
 * when the stream hands back only part of the bytes on each read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughLogoSoundQuestionAndIntroToTheMainMenu() throws Exception {
        Game game = new Game();
        // A new game starts in this state value before any menu step.
        assertEquals(187988, game.state());
        game.toMainMenu();
        // After the start-up steps, sound setting and menu choice are both at their first entry.
        assertEquals(0, game.field("soundSetting"));
        assertEquals(0, game.field("menuIndex"));
    }

    @Test
    public void picturesAreReadWholeWhenTheResourceStreamGivesThemInParts() throws Exception {
        Game game = new Game();
        game.toMainMenu();
        Object reader = game.field("resourceLoader");
        Game.call(reader, "open", "result.dat");
        InputStream whole = (InputStream) Game.get(reader, "stream");
        // a stream that gives at most 64 bytes a read, as a packed resource may
        Game.set(reader, "stream", new DataInputStream(new FilterInputStream(whole) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                // Each bulk read is capped at 64 bytes, so `readImage` passes only if it keeps
                // reading until each picture is complete.
                return super.read(buffer, offset, Math.min(length, 64));
            }
        }));
        // Reads one picture for each slot in `resultImages`.
        for (int i = 0; i < ((Object[]) game.field("resultImages")).length; i++) {
            assertNotNull(Game.call(reader, "readImage"));
        }
        Game.call(reader, "close");
    }
}
