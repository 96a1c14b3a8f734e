/*
 * Drives real battles through the headless game. Each test starts a new game, walks a spawned
 * monster onto the hero, then picks battle menu entries by setting menuIndex and pressing FIRE. It
 * checks the hit points, money, phases and states the game reaches. The hero starts each test at
 * HP 100 against the row-0 monster. Billing is set to unpaid, so every paid offer ends with the
 * failure text and grants nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

public class BattleTest {
    private GameCanvas canvas;
    private Player player;
    private Battle battle;

    /**
     * A 野狗 (level 1: HP 45, attack 11, defence 4, agility 4, experience 16, money 9) steps onto
     * the hero.
     */
    @Before
    public void monsterTouchesTheHero() {
        // Unpaid makes each billing request end in the failure text that the tests expect.
        SmsBilling.setPaid(false);
        this.canvas = Game.begin(true);
        this.player = GameCanvas.playerData;
        this.battle = fight();
        assertEquals(0, this.battle.enemyId);
        // Leaving the map for the fight has called the ticker's onLeave, so the music is stopped.
        assertFalse(GameCanvas.ticker.onMap);
    }

    static Battle fight() {
        // Stops monsters of this kind so that only the newly spawned one reaches the hero.
        GameCanvas.stopUnit("野狗");
        // The previous fight must not hold this one off.
        GameCanvas.instance.lastFightTime = 0L;
        GameCanvas.spawnUnit("野狗", Game.tileX(), Game.tileY());
        // State 17 is the battle screen. By then battleScene holds the fight.
        Game.waitState(17);
        return GameCanvas.instance.battleScene;
    }

    /**
     * Loses the fight: the revive list opens over the map.
     */
    static void lose(Battle battle) {
        // With 1 HP left, attacking gives the enemy a turn whose 6-point hit (11 attack less 5
        // defence) ends the fight.
        GameCanvas.playerData.stats[2] = 1;
        battle.menuIndex = 0;
        Game.press(Game.FIRE);
        Game.waitFor("the revive list", new Game.Condition() {
            public boolean holds() {
                return GameCanvas.instance.reviveOpen;
            }
        });
    }

    /**
     * Commands as the tests use them: 0 attack, 1 skill, 2 item, 3 flee, 4 HP refill offer.
     */
    private void command(int index) {
        this.battle.menuIndex = index;
        Game.press(Game.FIRE);
    }

    private void waitPhase(final int phase) {
        Game.waitFor("phase " + phase, new Game.Condition() {
            public boolean holds() {
                return BattleTest.this.battle.phase == phase;
            }
        });
    }

    /**
     * Reads the canvas's private dialog text, which is null when no dialog is open.
     */
    private Object dialog() {
        return Game.get(this.canvas, "dialogText");
    }

    @Test
    public void attackHitsByAttackLessDefenceThenTheEnemyHitsBack() {
        this.command(0);
        // 45 HP less (12 attack minus 4 defence) leaves 37. Phase 1 is the hero's hit playing out.
        assertEquals(45 - (12 - 4), this.battle.enemyHp);
        assertEquals(1, this.battle.phase);
        this.waitPhase(3);
        // Phase 3 is the enemy's turn: 11 minus 5 takes the hero from 100 to 94.
        assertEquals(100 - (11 - 5), this.player.stats[2]);
        this.waitPhase(0);
    }

    @Test
    public void skillsPayTheirCostsOrOfferATopUp() {
        this.command(1);
        Game.waitState(16);
        Game.press(Game.FIRE);
        Game.waitState(17);
        // The first skill brought MP down to 40. It dealt its power of 30 plus 12 minus 4, so the
        // enemy has 45 minus 38, which is 7.
        assertEquals(40, this.player.stats[4]);
        assertEquals(45 - (30 + 12 - 4), this.battle.enemyHp);
        this.waitPhase(0);

        // With 10 money the second skill cannot be paid for. A notice leads to the top-up offer,
        // which fails while unpaid and leaves the money at 10.
        this.player.stats[17] = 10;
        this.command(1);
        Game.waitState(16);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals("金钱不够!", this.dialog());
        Game.press(Game.FIRE);
        assertTrue("the top-up offer", this.canvas.showPriceNotice);
        Game.press(Game.FIRE);
        Game.waitFor("the answer", new Game.Condition() {
            public boolean holds() {
                return BattleTest.this.canvas.resultMessage != null;
            }
        });
        assertEquals("发送失败", this.canvas.popupTexts[0]);
        assertEquals(10, this.player.stats[17]);
        Game.press(Game.FIRE);
        assertFalse(this.canvas.showPriceNotice);
        // Soft right leaves the skill list and goes back to the battle.
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(17);
    }

    @Test
    public void itemFromTheBagListsConsumablesOnlyAndHandsTheTurnOn() {
        this.player.stats[2] = 20;
        this.command(2);
        Game.waitState(12);
        // itemFill counts the listed items. The equipment named in the message is not consumable,
        // so only one item is listed.
        assertEquals("木剑 is left out", 1, this.canvas.itemFill);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitState(17);
        // The item healed 50 (20 to 70) and its count fell to 2. Using an item also hands the turn
        // to the enemy.
        assertEquals(70, this.player.stats[2]);
        assertEquals(2, this.player.itemCounts[5]);
        this.waitPhase(3);
    }

    @Test
    public void fleeFailsToANoticeThenTheEnemyActsOrSucceedsToTheMap() {
        // Agility -100 makes flight fail. The enemy's 6-point hit then lands, taking the hero from
        // 100 to 94.
        this.player.stats[10] = -100;
        this.command(3);
        assertEquals("逃跑失败!", this.dialog());
        Game.press(Game.FIRE);
        assertEquals(3, this.battle.phase);
        assertEquals(94, this.player.stats[2]);
        this.waitPhase(0);

        // Agility 100 lets flight succeed, which drops the battle and sets the ticker back on the
        // map.
        this.player.stats[10] = 100;
        this.command(3);
        Game.waitOnMap();
        assertNull(this.canvas.battleScene);
        assertTrue(GameCanvas.ticker.onMap);
    }

    @Test
    public void hpRefillOfferAnswersInTheMessagesAndUnpaidGrantsNothing() {
        this.player.stats[2] = 30;
        this.command(4);
        Game.waitFor("the answer", new Game.Condition() {
            public boolean holds() {
                return "发送失败".equals(BattleTest.this.battle.messageLines[0]);
            }
        });
        // While unpaid, the refill answer is the failure line and HP stays at 30.
        assertEquals(30, this.player.stats[2]);
    }

    @Test
    public void winAddsExperienceAndMoneyLevelsUpAndReturnsToTheMap() {
        // 30 experience plus the monster's 16 gives 46. That passes expForLevel(2) = 40, so the
        // hero reaches level 2 with HP filled to the new 120 maximum. Money is 100 + 9 = 109.
        this.player.stats[1] = 30;
        this.battle.enemyHp = 1;
        this.command(0);
        Game.waitFor("the win notice", new Game.Condition() {
            public boolean holds() {
                return BattleTest.this.battle.won && BattleTest.this.dialog() != null;
            }
        });
        assertEquals(46, this.player.stats[1]);
        assertEquals(109, this.player.stats[17]);
        assertEquals("40 experience reaches level 2", 2, this.player.stats[0]);
        assertEquals(120, this.player.stats[3]);
        assertEquals(120, this.player.stats[2]);
        // A stub Graphics records each drawn string. The enemy's name with 0/45 HP comes first.
        final StringBuffer drawn = new StringBuffer();
        this.battle.draw(new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                drawn.append(text).append('|');
            }
        });
        assertTrue(drawn.toString(), drawn.toString().startsWith("野狗 0/45|"));
        Game.press(Game.FIRE);
        Game.waitState(3);
        assertNull(this.canvas.battleScene);
        assertEquals("the monster is gone", 1, GameCanvas.countUnits(0));
    }

    @Test
    public void lossOpensTheReviveListWhoseBackGoesToTheTitleMenu() {
        lose(this.battle);
        assertEquals(0, this.player.stats[2]);
        assertNull(this.canvas.battleScene);
        // State 3 is the map, which lies under the revive list. Soft right leaves to state 2, the
        // title menu.
        assertEquals(3, this.canvas.state);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(2);
    }

    @Test
    public void storyFightCannotBeFledAndItsWinRunsFightScr() {
        this.player.stats[10] = 100;
        this.command(3);
        Game.waitOnMap();

        // Setting fromBattle before the script lets the test check that the battle's start clears
        // it.
        this.canvas.fromBattle = true;
        this.canvas.scriptRunner.exec("/npc/12.scr");
        Game.waitFor("the choice", new Game.Condition() {
            public boolean holds() {
                return ScriptTest.shown("showPopup");
            }
        });
        // Key 1 picks the script's choice, which starts a story fight with enemy 36. That fight
        // forbids fleeing, and its win sets Quest.flags[2] to 2 and shows text.
        Game.press('1');
        Game.waitState(17);
        this.battle = this.canvas.battleScene;
        assertEquals(36, this.battle.enemyId);
        assertFalse("cleared at the battle's start", this.canvas.fromBattle);
        this.command(3);
        assertEquals("无法逃跑!", this.battle.messageLines[0]);
        this.battle.enemyHp = 1;
        this.command(0);
        ScriptTest.waitText();
        assertEquals(3, this.canvas.state);
        assertEquals(2, Quest.flags[2]);
        ScriptTest.read();
        Game.waitState(2);
    }

    @Test
    public void hitsPlayAToneOnlyWhileSoundIsOn() {
        // ToneMixer's count rises with a hit only while soundOn is set. The ten idle frames let
        // any pending tone land before the count is taken.
        this.canvas.soundOn = true;
        final int before = ToneMixer.tones;
        this.command(0);
        Game.waitFor("a tone", new Game.Condition() {
            public boolean holds() {
                return ToneMixer.tones > before;
            }
        });
        this.waitPhase(0);
        this.canvas.soundOn = false;
        Game.frames(10);
        int silent = ToneMixer.tones;
        this.command(0);
        this.waitPhase(0);
        Game.frames(10);
        assertEquals(silent, ToneMixer.tones);
    }
}
