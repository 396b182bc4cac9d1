/*
 * Runs the doMain methods of ParserUnitTest and RobotsTxtUnitTest and compares what they print on
 * standard output with the expected text. stdoutOf swaps System.out for a buffer and puts the old
 * stream back even on failure. call turns any exception into an AssertionError, so the test fails
 * on it.
 */
package crawler.test.parser;

import static org.junit.Assert.assertEquals;

import crawler.test.robotstxt.RobotsTxtUnitTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The parser and robots.txt checks of crawler.test on their shipped pages. */
public class ParserUnitTestTest {

	private static String stdoutOf(Runnable main) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		// Carriage returns are removed so that the expected text, written with \n only, also
		// matches where lines end in \r\n.
		return out.toString().replace("\r", "");
	}

	@Test
	public void findsTheLinksOfEveryTag() {
		assertEquals("http://www.moodys.co.jp/ratings/index.html\nhttp://www.moodys.co.jp/research\n"
				+ "http://www.moodys.co.jp/area/target.html\nhttp://www.moodys.co.jp/css/style.css\n"
				+ "http://static.moodys.co.jp/script.js\nhttp://www.moodys.co.jp/frames/left.html\n"
				+ "http://news.moodys.co.jp/frame.html\nhttp://www.moodys.co.jp/images/logo.png\n",
				stdoutOf(() -> call(() -> new ParserUnitTest().doMain())));
	}

	@Test
	public void robotsRulesForEveryoneAndForOurRobot() {
		assertEquals("(^(/research/john), ^(/secrets|/research|/pdfs))\n/secrets/120315\nnot downloadable\n\n"
				+ "/research/john\ndownloadable\n\n/pdfs/sigmod\nnot downloadable\n\n/misc/\ndownloadable\n\n",
				stdoutOf(() -> call(() -> new RobotsTxtUnitTest().doMain())));
	}

	private interface Main {
		void run() throws Exception;
	}

	private static void call(Main main) {
		try {
			main.run();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
