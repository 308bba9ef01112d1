/*
 * Runs one real three-round battle before any test and keeps what the tests read in static fields:
 * each turn the Crusader robots' printed output is appended to console, and at the end their
 * results row is kept. Every test depends on fight having finished first, which @BeforeAll
 * ensures. count then measures how often a text occurs in that output.
 */
package trab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

/** One battle in the real engine, trab.Crusader* against sample.SpinBot, shared by the tests. */
class CrusaderBattleTest {

    static final int ROUNDS = 3;
    static final StringBuilder console = new StringBuilder();
    static BattleResults results;

    @BeforeAll
    static void fight() {
        // The engine's home comes from the WORKINGDIRECTORY system property; if the property is
        // missing, new File(null) throws NullPointerException and no test runs.
        RobocodeEngine engine = new RobocodeEngine(new File(System.getProperty("WORKINGDIRECTORY")));
        engine.addBattleListener(new BattleAdaptor() {
            public void onTurnEnded(TurnEndedEvent e) {
                // Every turn adds each Crusader robot's output from that turn, so console keeps
                // the printed lines of all rounds in order.
                for (IRobotSnapshot robot : e.getTurnSnapshot().getRobots())
                    if (robot.getName().startsWith("trab.Crusader"))
                        console.append(robot.getOutputStreamSnapshot());
            }

            public void onBattleCompleted(BattleCompletedEvent e) {
                // If no results row has a leader name starting with trab.Crusader, results stays
                // null and the tests that read it fail with NullPointerException.
                for (BattleResults result : e.getIndexedResults())
                    if (result.getTeamLeaderName().startsWith("trab.Crusader"))
                        results = result;
            }
        });
        // The true argument makes runBattle wait until the battle is over, so both listener
        // methods have run before close and before the tests.
        engine.runBattle(new BattleSpecification(ROUNDS, new BattlefieldSpecification(800, 600),
                engine.getLocalRepository("trab.Crusader*,sample.SpinBot")), true);
        engine.close();
    }

    static int count(String text) {
        // With limit -1, split keeps trailing empty pieces, so the piece count is always
        // occurrences plus one: "aXbX" split on "X" gives "a", "b", "" and the method returns 2.
        // Pattern.quote makes dots and brackets match literally.
        return console.toString().split(Pattern.quote(text), -1).length - 1;
    }

    @Test
    void winsAndDealsBulletDamage() {
        assertEquals(1, results.getRank());
        assertTrue(results.getBulletDamage() > 0);
    }

    @Test
    void reportsEachRoundOnItsConsole() {
        for (int round = 1; round <= ROUNDS; round++)
            assertEquals(1, count("Starting round: " + round + "\n"), console.toString());
        assertEquals(ROUNDS, count("Skipped this round = "));
        assertEquals(ROUNDS, count("Fps: "));
    }

    @Test
    void whatTheGunLearnedCarriesIntoTheNextRound() {
        // The pattern is matched directly against the StringBuilder, and \s+ lets the number sit
        // on the line after the round 2 banner.
        Matcher movie = Pattern.compile("Starting round: 2\\s+movie.size\\(\\) = (\\d+)").matcher(console);
        assertTrue(movie.find(), console.toString());
        assertTrue(Integer.parseInt(movie.group(1)) > 0);
    }
}
