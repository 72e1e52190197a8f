import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

class OthersTest {

    static boolean moved(PlayerActor actor) {
        return actor.posX != actor.spawnX - actor.frameWidth / 2 || actor.posY != actor.spawnY - actor.frameHeight - 1;
    }

    @Test
    void teammateOpponentsAndCreaturesActOnTheirOwn() {
        final Phone phone = Phone.onLevelWithTeammate(6);
        final GameCanvas game = phone.game;
        assertEquals(13, GameCanvas.levelIds[game.levelIndex]);
        final PlayerActor player = game.actors[0];
        final PlayerActor mate = game.actors[1];
        final PlayerActor first = game.actors[2];
        final PlayerActor second = game.actors[3];
        final PlayerActor creature = game.actors[4];
        assertTrue(mate.onPlayerTeam && !first.onPlayerTeam && !second.onPlayerTeam && creature.kind >= 4 && creature.kind <= 7);
        // The player stays out of it: nothing traps or finishes it while it blinks.
        player.stunTimer = 100000;

        // On the level's own map they walk and drop bombs on their own.
        Phone.waitFor("the others walk", () -> moved(mate) && moved(first) && moved(second));
        final int[] startX = {creature.posX, creature.posY};
        Phone.waitFor("the creature wanders", () -> creature.posX != startX[0] || creature.posY != startX[1]);
        Phone.waitFor("an opponent drops a bomb", () -> first.bulletsLeft < first.bombLimit
                || second.bulletsLeft < second.bombLimit);
        // It gets out of the blast.
        final PlayerActor dropper = first.bulletsLeft < first.bombLimit ? first : second;
        Phone.waitFor("its bomb goes off", () -> dropper.bulletsLeft == dropper.bombLimit);
        assertTrue(dropper.active && dropper.state != 3 && dropper.state != 4);

        // An opponent runs to free its trapped ally, trapped two cells away.
        phone.openArena();
        phone.betweenFrames();
        first.active = true;
        second.active = true;
        Phone.place(first, second.cellY, second.cellX < 6 ? second.cellX + 2 : second.cellX - 2);
        Phone.place(player, second.cellY < 5 ? 10 : 0, first.cellX < 6 ? 12 : 0);
        phone.trap(first);
        Phone.waitFor("the ally frees it", () -> first.state == 0 && first.active);

        // A creature's touch finishes the player's side; the fallen teammate comes back.
        phone.openArena();
        phone.betweenFrames();
        mate.active = true;
        creature.active = true;
        creature.stunTimer = 0;
        mate.stunTimer = 0;
        Phone.place(mate, 8, 8);
        Phone.place(creature, 8, 8);
        Phone.waitFor("the creature finishes the teammate", () -> !mate.active);
        Phone.waitFor("the teammate comes back", () -> mate.active);
        assertTrue(mate.stunTimer > 0);

        // A fallen creature comes back too.
        phone.betweenFrames();
        Phone.place(creature, 2, 2);
        phone.trap(creature);
        Phone.waitFor("the creature falls", () -> !creature.active);
        Phone.waitFor("the creature comes back", () -> creature.active);
    }
}
