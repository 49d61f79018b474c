/*
 * Checks battles end to end by driving the running game through Emulator. Each test starts a fresh
 * game, reaches the forest scene 2 by walking or through enter, and either walks until an
 * encounter or forces the step counter so the next step triggers one. Commands go in as key
 * sequences once ready reports phase 1 for the expected party member. Fields of the battle, heroes
 * and enemies are read and written by reflective path. dice replaces the game's static random
 * source so enemy counts and choices are fixed, and the assertions check damage, MP, rewards,
 * level growth, fleeing and the return to the scene.
 */
package Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

/** Jobs 16, 17 and 18: random and fixed battles, their end, and the rules they rest on. */
public class BattleTest {
    /**
     * JUnit 4 builds a new BattleTest for each test method, so every test starts its own game
     * through the Emulator constructor.
     */
    private final Emulator emu = new Emulator();

    @After
    public void stop() {
        // Destroys the MIDlet after every test, so the next test's emulator begins with no game
        // running.
        emu.stop();
    }


    /** The battle has loaded, wiped in and waits for a command. */
    private boolean ready() {
        // Checking battle for null first keeps the phase read from failing before a battle exists;
        // inside await a failing read would only count as false.
        return emu.get("battle") != null && battle("phase") == 1 && !(Boolean) emu.get("battle.inactive");
    }

    /** Walks the 20th step of the forest. */
    private void meetEnemies() {
        // The cast matters because Field.set will not narrow a boxed Integer into a byte field.
        emu.set(emu.get("scene"), "stepCount", (byte) 19);
        emu.key(Emulator.RIGHT);
        emu.await(this::ready);
    }

    /**
     * Reads an int under the game's battle, e.g. battle("phase") reads game.battle.phase.
     */
    private int battle(String path) {
        return emu.num("battle." + path);
    }

    private int hero(int i, String field) {
        return emu.num("heroes[" + i + "]." + field);
    }

    /**
     * The value must be boxed as the field's own type, e.g. (short) 0 for a short field, or
     * Field.set rejects it.
     */
    private void setHero(int i, String field, Object value) {
        emu.set(emu.get("heroes[" + i + "]"), field, value);
    }

    /**
     * Cast to Object[] because the enemy class belongs to the emulator's class loader.
     */
    private Object[] enemies() {
        return (Object[]) emu.get("battle.enemies");
    }

    private static int num(Object enemy, String field) {
        return ((Number) Emulator.get(enemy, field)).intValue();
    }

    /** Member i, whose turn it is, confirms a command with the keys. */
    private void command(int i, int... keys) {
        // Waiting on partyIndex as well keeps the keys from going to the previous member while
        // that member's turn is still showing.
        emu.await(() -> ready() && battle("partyIndex") == i);
        emu.keys(keys);
    }

    /** Each member attacks the first enemy of the target list until the battle is won. */
    private void attackUntilWon() {
        while (battle("phase") != 6) {
            emu.await(() -> ready() || battle("phase") == 6);
            // Rechecks the phase because await also returns when the battle is won; two FIRE
            // presses choose attack and then the first target.
            if (battle("phase") == 1) {
                emu.keys(Emulator.FIRE, Emulator.FIRE);
            }
        }
    }

    /** Every throw of the game's dice gives the value. */
    private void dice(int value) throws Exception {
        // Tools must come from the game's class loader; a Tools loaded by the test's own loader
        // would be a separate class whose static field the game never reads.
        java.lang.reflect.Field field = Class.forName("unnamed.Tools", true, emu.game.getClass().getClassLoader())
                .getDeclaredField("random");
        field.setAccessible(true);
        // Only nextInt() with no argument is fixed; every other Random method still draws from the
        // real generator.
        field.set(null, new Random() {
            @Override
            public int nextInt() {
                return value;
            }
        });
    }

    @Test
    public void twentyStepsInTheForestStartABattleWhereEachMemberActsAndTheEnemiesStrikeBack() {
        emu.newGame();
        // the sign north of the start offers the forest; its first choice goes there
        emu.keyUntil(Emulator.UP, () -> emu.get("dialog") != null);
        // FIRE goes through the sign's dialog until its first choice opens scene 2.
        emu.keyUntil(Emulator.FIRE, () -> emu.num("scene.sceneId") == 2);
        emu.await(() -> emu.num("player.tileX") == 2 && emu.inScene(2));
        // Nineteen steps from tile 2 reach tile 21 with no battle, so the next RIGHT step is the
        // one that starts a battle.
        emu.walk(Emulator.RIGHT, 19);
        assertEquals(21, emu.num("player.tileX"));
        assertNull(emu.get("battle"));
        emu.key(Emulator.RIGHT);
        emu.await(this::ready);
        assertEquals("/mid/fight.mid", emu.get("soundPlayer.resourcePath"));
        assertEquals(2, ((Object[]) emu.get("battle.party")).length);
        Object[] enemies = enemies();
        assertTrue(enemies.length >= 1 && enemies.length <= 3);
        for (Object enemy : enemies) {
            assertTrue(Emulator.get(enemy, "label").toString().matches("野狼|山猪"));
        }
        Object first = enemies[0];
        // A health of 200 keeps the first enemy alive through both hits, so each hit's damage can
        // be read off its health.
        emu.set(first, "health", (short) 200);

        // 青锋 attacks from the target list; 落雁 lacks MP for her spell, then casts it
        command(0, Emulator.FIRE);
        // FIRE on the first command opens the target list (phase 2), and the list holds every
        // living enemy.
        assertEquals(2, battle("phase"));
        assertEquals(enemies.length, battle("aliveEnemyCount"));
        emu.key(Emulator.FIRE);
        // DOWN, DOWN and FIRE open her spell list (phase 4).
        command(1, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(4, battle("phase"));
        setHero(1, "mp", (short) 5);
        emu.key(Emulator.FIRE);
        assertTrue((Boolean) emu.get("battle.notEnoughMp"));
        // The MP is raised only after the refusal, and the keys wait for the message to clear, so
        // the next FIRE presses cast the spell on the first target.
        setHero(1, "mp", (short) 30);
        emu.await(() -> !(Boolean) emu.get("battle.notEnoughMp"));
        emu.keys(Emulator.FIRE, Emulator.FIRE);
        int defense = num(first, "defense");
        emu.await(() -> (Boolean) Emulator.get(first, "effectActive"));
        // 青锋's blow is 20 less the target's defense, e.g. 15 against a defense of 5.
        assertEquals(20 - defense, num(first, "damage"));
        // the spell plays its sheet's columns and no frame past them
        int[] frames = {0, 0};
        // Each poll keeps the highest frame seen on the static activeSkill and its latest
        // frameDelay, until phase 9.
        emu.await(() -> {
            Object spell = emu.statics("unnamed.BattleScene", "activeSkill");
            if (spell != null) {
                frames[0] = Math.max(frames[0], num(spell, "frame"));
                frames[1] = num(spell, "frameDelay");
            }
            return battle("phase") == 9;
        });
        assertEquals(frames[1] - 1, frames[0]);
        // With a defense of 5: 200 - 15 - 23 = 162.
        assertEquals(200 - (20 - defense) - (6 + 22 - defense), num(first, "health"));
        // The cast took 6 MP: 30 before it, 24 after.
        assertEquals(24, hero(1, "mp"));
        emu.await(this::ready);
        // Both members start at 120 and 100, as a later test shows, so a sum under 220 means an
        // enemy landed a hit.
        assertTrue(hero(0, "hp") + hero(1, "hp") < 220);

        // 青锋 gives 落雁 a pill from the item list; 落雁 tries to flee
        int hp = hero(1, "hp");
        // DOWN and FIRE open the item list (phase 3), which holds the two items in stock.
        command(0, Emulator.DOWN, Emulator.FIRE);
        assertEquals(3, battle("phase"));
        assertEquals(2, emu.num("savedCount"));
        // Choosing the pill moves to phase 10; DOWN and FIRE then give it to 落雁, so the stock
        // drops from 3 to 2.
        emu.key(Emulator.FIRE);
        assertEquals(10, battle("phase"));
        emu.keys(Emulator.DOWN, Emulator.FIRE);
        assertEquals(2, emu.num("items[0].count"));
        command(1, Emulator.UP, Emulator.FIRE);
        emu.await(() -> (Boolean) emu.get("battle.fleeing"));
        // The pill adds 50 HP, capped at her maximum of 100, e.g. 70 becomes 100 and 40 becomes
        // 90.
        assertEquals(Math.min(100, hp + 50), hero(1, "hp"));
        // A fleeResult of 0 ends the battle back in scene 2; otherwise the battle goes on to phase
        // 9 and then to the next command.
        if (battle("fleeResult") == 0) {
            emu.await(() -> emu.get("battle") == null && emu.inScene(2));
        } else {
            emu.await(() -> battle("phase") == 9);
            emu.await(this::ready);
        }
    }

    @Test
    public void victoryPaysExpGoldAndLootLevelsUpAndRevivesTheFallenThenTheSceneMusicReturns() {
        emu.newGame();
        // Scene 2, hero on tile (3, 15), camera at tile (0, 7), facing 3.
        emu.enter(2, 3, 15, 0, 7, 3);
        // With no HP, 落雁 earns no exp and comes back after the battle with 1 HP.
        setHero(1, "hp", (short) 0);
        // One short of 200, so any exp from this battle carries 青锋 to level 2.
        setHero(0, "exp", (short) 199);
        // 云笺 at level 11, with the skills of her four earlier unlocks
        setHero(2, "inParty", (byte) 1);
        setHero(2, "level", (byte) 11);
        setHero(2, "exp", (short) 6800);
        setHero(2, "skillCount", (byte) (hero(2, "skillCount") + 4));
        int gold = (Integer) emu.statics("unnamed.Equipment", "gold");
        meetEnemies();
        int exp = 0, pay = 0, fangs = 0;
        // With 1 health each enemy falls to a single blow; the sums are what the result pages must
        // pay out, and fangs counts the drops of item kind 4.
        for (Object enemy : enemies()) {
            emu.set(enemy, "health", (short) 1);
            exp += num(enemy, "expReward");
            pay += num(enemy, "goldReward");
            fangs += num(enemy, "dropItem") == 4 ? 1 : 0;
        }
        attackUntilWon();
        assertEquals(0, battle("resultPhase"));
        // Each FIRE moves on to the next result page: exp, then gold and loot, then the level-up
        // messages.
        emu.key(Emulator.FIRE);
        assertEquals(exp, battle("expGained"));
        emu.key(Emulator.FIRE);
        assertEquals(199 + exp, hero(0, "exp"));
        assertEquals(0, hero(1, "exp"));
        emu.key(Emulator.FIRE);
        assertEquals(gold + pay, emu.statics("unnamed.Equipment", "gold"));
        assertEquals(fangs, emu.num("items[4].count"));
        assertEquals(fangs, battle("messageCount"));
        emu.key(Emulator.FIRE);
        assertEquals("青锋升级了", emu.get("battle.messages[0]"));
        assertEquals("青锋习得旋风斩", emu.get("battle.messages[1]"));
        // the swordsman's growth row: HP 30, MP 15, strength 10, vitality 10, magic 0, spirit 0
        assertEquals(2, hero(0, "level"));
        // 120 plus the HP growth of 30 gives 150, and hp is refilled to the new maximum.
        assertEquals(150, hero(0, "maxHp"));
        assertEquals(150, hero(0, "hp"));
        assertEquals(35, hero(0, "maxMp"));
        assertEquals(24, hero(0, "strength"));
        assertEquals(18, hero(0, "vitality"));
        assertEquals(4, hero(0, "magic"));
        assertEquals(5, hero(0, "spirit"));
        assertEquals(2, hero(0, "skillCount"));
        // her level 12 unlocks the last skill of her list
        assertEquals("云笺升级了", emu.get("battle.messages[2]"));
        assertEquals("云笺习得穿云箭", emu.get("battle.messages[3]"));
        emu.keys(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        emu.await(() -> emu.get("battle") == null);
        assertEquals(1, hero(1, "hp"));
        // Waits until the field music is both set and playing.
        emu.await(() -> "/mid/field.mid".equals(emu.get("soundPlayer.resourcePath")) && emu.get("soundPlayer.player") != null);
    }

    @Test
    public void aMemberLevelsUpWithHisOwnGrowthWhateverSlotHeFightsIn() {
        emu.newGame();
        emu.enter(2, 3, 15, 0, 7, 3);
        // 落雁 has left and 云笺 has joined, so 云笺 fights in the second slot
        setHero(1, "inParty", (byte) 0);
        setHero(2, "inParty", (byte) 1);
        setHero(2, "exp", (short) 199);
        meetEnemies();
        for (Object enemy : enemies()) {
            emu.set(enemy, "health", (short) 1);
        }
        attackUntilWon();
        emu.keys(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        assertEquals("云笺升级了", emu.get("battle.messages[0]"));
        // the mage's growth row: HP 20, MP 20, strength 5, vitality 5, magic 20
        assertEquals(2, hero(2, "level"));
        assertEquals(100, hero(2, "maxHp"));
        assertEquals(80, hero(2, "maxMp"));
        assertEquals(34, hero(2, "magic"));
        assertEquals(1, hero(1, "level"));
    }

    @Test
    public void theBanditsDialogStartsAFixedFightWhoseDefeatClosesTheDialogForTheTitle() {
        emu.newGame();
        // The bandit's dialog is reached from tile (34, 26), with the camera at (19, 13), facing
        // up.
        emu.enter(2, 34, 26, 19, 13, 0);
        emu.keyUntil(Emulator.UP, () -> emu.get("dialog") != null);
        emu.keyUntil(Emulator.FIRE, () -> emu.get("battle") != null);
        emu.await(this::ready);
        assertEquals(1, enemies().length);
        Object bandit = enemies()[0];
        assertEquals("山贼", Emulator.get(bandit, "label"));
        assertEquals(204, num(bandit, "posX"));
        assertEquals(58, num(bandit, "posY"));
        // With 1 HP each, the bandit's blows defeat the party, and the FIRE presses carry on until
        // the defeat phase 7.
        setHero(0, "hp", (short) 1);
        setHero(1, "hp", (short) 1);
        emu.keyUntil(Emulator.FIRE, () -> battle("phase") == 7);
        emu.key(Emulator.FIRE);
        emu.await(() -> emu.get("battle") == null && emu.page().equals("MenuScreen"));
        assertNull(emu.get("dialog"));
    }

    @Test
    public void theMembersActFirstThenEachEnemyStrikesTheMemberItPicked() throws Exception {
        emu.newGame();
        emu.enter(2, 3, 15, 0, 7, 3);
        // Fixed before the encounter, so it also decides how many enemies appear: two.
        dice(1);
        meetEnemies();
        assertEquals(2, enemies().length);
        command(0, Emulator.FIRE, Emulator.FIRE);
        command(1, Emulator.FIRE, Emulator.FIRE);
        emu.await(() -> battle("phase") == 9);
        // attack less defense: 20 - 5 and 16 - 5 against the first boar, nothing yet against the members
        assertEquals(60 - 15 - 11, num(enemies()[0], "health"));
        assertEquals(120, hero(0, "hp"));
        assertEquals(100, hero(1, "hp"));
        emu.await(this::ready);
        // both boars picked 落雁 with the dice: 24 - 6 each
        assertEquals(120, hero(0, "hp"));
        // 100 - 36 = 64.
        assertEquals(100 - 2 * 18, hero(1, "hp"));
    }

    @Test
    public void aMemberWhoseTargetFellAfterAFailedFleeStrikesALivingEnemyAndPaysOnce() throws Exception {
        emu.newGame();
        setHero(2, "inParty", (byte) 1);
        emu.enter(2, 3, 15, 0, 7, 3);
        dice(1);
        meetEnemies();
        // 1 health makes sure 青锋's blow fells the first enemy before 云笺 acts.
        emu.set(enemies()[0], "health", (short) 1);
        command(0, Emulator.FIRE, Emulator.FIRE);
        command(1, Emulator.UP, Emulator.FIRE);
        // 云笺 aims at the first enemy, which has fallen by her turn; she strikes the second one
        // instead.
        command(2, Emulator.FIRE, Emulator.FIRE);
        emu.await(() -> battle("phase") == 9);
        // The fallen enemy's exp is counted once although two members aimed at it.
        assertEquals(30, battle("expGained"));
        // 云笺's 8 attack less the second boar's 5 defense
        assertEquals(60 - 3, num(enemies()[1], "health"));
    }
}
