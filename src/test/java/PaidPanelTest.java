/*
 * Checks the panels that grant rewards through SmsBilling: the revive list after a lost fight, the
 * reward list behind 仙子's tale, the hint prompt, the save unlock and the battle top-ups. Each test
 * begins a new game in newGame with billing unpaid, and the paid tests switch billing on
 * afterwards. The private helpers open a panel and wait for its answer: rewardList then pick for
 * the reward list, saveOffer for the save unlock, and hint for the task prompt. An unpaid send
 * leaves 发送失败 and grants nothing, while a paid one grants the item, stat or money the tests check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PaidPanelTest {
    private GameCanvas canvas;
    private Player player;

    @Before
    public void newGame() {
        SmsBilling.setPaid(false);
        this.canvas = Game.begin(true);
        Game.calm();
        // player holds this game's Player; a test that begins again has to read
        // GameCanvas.playerData anew.
        this.player = GameCanvas.playerData;
    }

    /**
     * Ends as soon as resultMessage is non-null, so callers clear it first when an earlier answer
     * may still be there, as the revive and top-up steps do.
     */
    private void waitAnswer() {
        Game.waitFor("the answer", new Game.Condition() {
            public boolean holds() {
                return PaidPanelTest.this.canvas.resultMessage != null;
            }
        });
    }

    /**
     * 仙子's tale scrolls; a key turns it into the reward list.
     */
    private void rewardList() {
        ScriptTest.talk(5, 11, 2);
        ScriptTest.read();
        Game.waitFor("the scrolling text", new Game.Condition() {
            public boolean holds() {
                return PaidPanelTest.this.canvas.showScroll;
            }
        });
        Game.press(Game.DOWN);
        assertTrue(this.canvas.showRewards);
    }

    /**
     * Steps DOWN from wherever the cursor is until it reaches index, then presses FIRE and waits
     * for the answer. index must be one that DOWN reaches, or the loop never ends.
     */
    private void pick(int index) {
        while (this.canvas.rewardIndex != index) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        this.waitAnswer();
    }

    /**
     * 语蓉 talked to twice raises her flag above 2; then the pause menu's 存档 offers the unlock.
     */
    private void saveOffer() {
        // The first talk at 20,7 plays two text boxes and the second talk plays one; ScriptTest
        // shows the first talk alone leaving Npc.flags[3] at 1.
        ScriptTest.talk(20, 7, 0);
        ScriptTest.read();
        ScriptTest.waitText();
        ScriptTest.read();
        ScriptTest.talk(20, 7, 0);
        ScriptTest.read();
        assertEquals(3, Npc.flags[3]);
        // In SaveLoadTest, entry 5 of state 4 saves at once; with the flag at 3 it opens the save
        // menu instead, on mode 1.
        Game.press(Game.SOFT_LEFT);
        Game.waitState(4);
        this.canvas.menuCursor = 5;
        Game.press(Game.FIRE);
        assertTrue(this.canvas.showSaveMenu);
        assertEquals(1, this.canvas.saveMode);
    }

    private void hint() {
        // Npc.flags[9] is set to 4, the value ScriptTest reaches after the dog scene on map 1. The
        // same talk at 5,11 then ends in the task prompt, where rewardList, without that flag,
        // gets the scrolling tale.
        Npc.flags[9] = 4;
        ScriptTest.talk(5, 11, 2);
        ScriptTest.read();
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.SOFT_RIGHT);
        Game.frames(2);
        assertTrue(this.canvas.showTaskPrompt);
        Game.press(Game.FIRE);
        this.waitAnswer();
    }

    @Test
    public void unpaidEachPanelSaysSendFailedAndGrantsNothing() {
        // Losing a fight opens the revive list, and resultMessage is cleared so waitAnswer waits
        // for the answer to this FIRE. stats[2] staying at 0 shows that no revive was granted.
        BattleTest.lose(BattleTest.fight());
        this.canvas.resultMessage = null;
        Game.press(Game.FIRE);
        this.waitAnswer();
        assertEquals("发送失败", this.canvas.resultMessage);
        assertEquals(0, this.player.stats[2]);
        // The panel is left and a second new game is begun, so player must be read again.
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(2);
        Game.begin(true);
        Game.calm();
        this.player = GameCanvas.playerData;
        this.rewardList();
        // When paid, index 2 raises stats[17] from 100 to 400; unpaid, it stays at 100.
        this.pick(2);
        assertEquals("发送失败", this.canvas.resultMessage);
        assertEquals(100, this.player.stats[17]);
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.SOFT_RIGHT);
        assertFalse(this.canvas.showRewards);

        // The failed hint shows its message in the popup and leaves Quest.flags[33] at 0, where
        // the paid test sees 1.
        this.hint();
        assertEquals("发送失败", this.canvas.popupTexts[0]);
        assertEquals(0, Quest.flags[33]);
        Game.press(Game.FIRE);
        assertFalse(this.canvas.showTaskPrompt);

        this.saveOffer();
        // FIRE sends on mode 1. On failure the stage falls back to 0, the offer, with no step
        // counted and nothing saved.
        Game.press(Game.FIRE);
        Game.waitFor("back to the offer", new Game.Condition() {
            public boolean holds() {
                return PaidPanelTest.this.canvas.saveStage == 0;
            }
        });
        assertEquals(0, this.canvas.smsCount);
        assertFalse(((Boolean)Game.get(this.canvas, "saveDone")).booleanValue());
        Game.press(Game.SOFT_RIGHT);
        assertFalse(this.canvas.showSaveMenu);
    }

    @Test
    public void paidRewardListGrantsEachOfItsFour() {
        // SOFT_LEFT after each answer returns to the list, and pick then steps DOWN from the last
        // index to the next one. Index 2 takes stats[17] from the starting 100 to 400, a grant of
        // 300.
        SmsBilling.setPaid(true);
        this.rewardList();
        this.pick(0);
        assertEquals("发送成功", this.canvas.resultMessage);
        assertEquals(3, this.player.itemCounts[6]);
        Game.press(Game.SOFT_LEFT);
        this.pick(1);
        assertEquals(2, this.player.stats[0]);
        Game.press(Game.SOFT_LEFT);
        this.pick(2);
        assertEquals(400, this.player.stats[17]);
        Game.press(Game.SOFT_LEFT);
        this.pick(3);
        assertEquals(3, this.player.itemCounts[9]);
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.SOFT_RIGHT);
    }

    @Test
    public void paidReviveListRevivesWithEachGrant() {
        SmsBilling.setPaid(true);
        // The expected values build up over the passes because the game is begun only once, in
        // newGame. Pass 1 is the first with stats[17] at 400, and pass 2 the first with stats[0]
        // at 2. So revive pick 1 grants what reward pick 2 does, and revive pick 2 grants what
        // reward pick 1 does.
        int[] level = new int[]{1, 1, 2, 2};
        int[] money = new int[]{100, 400, 400, 400};
        for (int i = 0; i < 4; ++i) {
            BattleTest.lose(BattleTest.fight());
            this.canvas.resultMessage = null;
            this.pick(i);
            // Each pick closes the list with stats[2] refilled to stats[3] and the ticker back on
            // the map.
            assertFalse(this.canvas.reviveOpen);
            assertEquals(this.player.stats[3], this.player.stats[2]);
            assertEquals(level[i], this.player.stats[0]);
            assertEquals(money[i], this.player.stats[17]);
            assertTrue(GameCanvas.ticker.onMap);
        }
        assertEquals(3, this.player.itemCounts[9]);
    }

    @Test
    public void paidSaveUnlockSendsOnceOrCountsItsThreeSteps() {
        SmsBilling.setPaid(true);
        this.saveOffer();
        // UP switches the offer to mode 0, which sends once: the stage reaches 2, the next FIRE
        // saves, and one more FIRE leaves the result.
        Game.press(Game.UP);
        assertEquals(0, this.canvas.saveMode);
        Game.press(Game.FIRE);
        Game.waitFor("sent", new Game.Condition() {
            public boolean holds() {
                return PaidPanelTest.this.canvas.saveStage == 2;
            }
        });
        Game.press(Game.FIRE);
        assertTrue("mode 0 saves", ((Boolean)Game.get(this.canvas, "saveDone")).booleanValue());
        Game.press(Game.FIRE);

        // FIRE on the still-selected pause entry reopens the offer on mode 1. Its send takes three
        // steps, counted both in smsCount and in the stored smscount record.
        Game.press(Game.FIRE);
        assertEquals("the offer opens on the unlock", 1, this.canvas.saveMode);
        Game.press(Game.FIRE);
        Game.waitFor("three steps", new Game.Condition() {
            public boolean holds() {
                return PaidPanelTest.this.canvas.saveStage == 2;
            }
        });
        assertEquals(3, this.canvas.smsCount);
        assertEquals(3, Util.record(true, null, "smscount")[0]);
        // This FIRE grants the unlock's money: from the 100 a new game starts with, 1100 is a
        // grant of 1000. After that, the same entry saves straight through without the offer.
        Game.press(Game.FIRE);
        assertEquals(1100, this.player.stats[17]);
        Game.press(Game.FIRE);
        assertFalse("saves go straight through", this.canvas.showSaveMenu);
        assertTrue(((Boolean)Game.get(this.canvas, "saveDone")).booleanValue());
    }

    @Test
    public void paidTopUpsRefillAndHint() {
        SmsBilling.setPaid(true);
        Battle battle = BattleTest.fight();
        // With stats[4] at 0, battle entry 1 opens state 16, where three FIREs send the first
        // top-up, leaving 3 of item 9.
        this.player.stats[4] = 0;
        battle.menuIndex = 1;
        Game.press(Game.FIRE);
        Game.waitState(16);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        this.waitAnswer();
        assertEquals("发送成功!", this.canvas.popupTexts[0]);
        assertEquals(3, this.player.itemCounts[9]);
        Game.press(Game.FIRE);
        // stats[17] is set to 0, so the top-up one step to the RIGHT shows its grant as exactly
        // 500; SOFT_RIGHT then leaves for state 17.
        this.player.stats[4] = 50;
        this.player.stats[17] = 0;
        Game.press(Game.RIGHT);
        this.canvas.resultMessage = null;
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        this.waitAnswer();
        assertEquals(500, this.player.stats[17]);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(17);

        // Entry 4, with stats[2] down to 10, refills it to 100 and reports in the battle scene's
        // first message line. Entry 3, with stats[10] at 100, ends the fight back on the map.
        this.player.stats[2] = 10;
        battle.menuIndex = 4;
        Game.press(Game.FIRE);
        Game.waitFor("refilled", new Game.Condition() {
            public boolean holds() {
                return "发送成功!".equals(GameCanvas.instance.battleScene.messageLines[0]);
            }
        });
        assertEquals(100, this.player.stats[2]);
        this.player.stats[10] = 100;
        battle.menuIndex = 3;
        Game.press(Game.FIRE);
        Game.waitOnMap();

        // The paid hint sets Quest.flags[33] to 1 and shows a popup starting 提示; once closed, the
        // prompt does not come back.
        this.canvas.resultMessage = null;
        this.hint();
        assertEquals(1, Quest.flags[33]);
        assertTrue(this.canvas.popupTexts[0].startsWith("提示"));
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_RIGHT);
        assertFalse("the hint is bought", this.canvas.showTaskPrompt);
    }
}
