import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughLogoSoundQuestionAndIntroToTheMainMenu() throws Exception {
        Game game = new Game();
        assertEquals(187988, game.state());
        game.toMainMenu();
        assertEquals(0, game.field("soundSetting"));
        assertEquals(0, game.field("menuIndex"));
    }
}
