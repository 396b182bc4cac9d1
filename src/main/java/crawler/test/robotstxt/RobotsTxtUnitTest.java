/*
 * Reads the lines of a test robots file, passes them to the private parseRobotsTxt of the
 * RobotsTxt singleton through reflection, and prints the pair of patterns it returns. It then
 * prints a verdict for each of a few sample paths, looking first at the pattern in first and then
 * at the pattern in second.
 */
package crawler.test.robotstxt;

import crawler.robotstxt.RobotsTxt;
import crawler.util.Pair;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class RobotsTxtUnitTest {
	public static void main(String[] args) throws Exception {
		new RobotsTxtUnitTest().doMain();
	}

	@SuppressWarnings("unchecked")
	public void doMain() throws Exception {
		Class<RobotsTxt> robotsTxtClass = RobotsTxt.class;
		RobotsTxt robotsTxt = RobotsTxt.getInstance();
		// The method is private, so it is looked up with getDeclaredMethod and the parameter type
		// List, and setAccessible lets invoke reach it.
		Method parseMethod = robotsTxtClass.getDeclaredMethod("parseRobotsTxt", List.class);
		parseMethod.setAccessible(true);
		
		BufferedReader br = new BufferedReader(new FileReader("test/robotsTxtUnitTest.txt"));
		ArrayList<String> robotList = new ArrayList<String>();
		String line ;
		while((line = br.readLine()) != null) {
			robotList.add(line);
		}
		br.close();
		
		Pair<Pattern, Pattern> roboPair = (Pair<Pattern, Pattern>)parseMethod.invoke(robotsTxt, robotList);
		System.out.println(roboPair);
		
		String[] paths ={ "/secrets/120315", "/research/john","/pdfs/sigmod", "/misc/"} ;
		for(String path : paths ) {
			System.out.println(path);
			// The order of checks matters: a path matched by both patterns is reported
			// downloadable. A null pattern is skipped, and a path matched by neither is also
			// downloadable.
			if(roboPair.first != null && roboPair.first.matcher(path).find()) {
				System.out.println("downloadable");
			} else if (roboPair.second != null && roboPair.second.matcher(path).find()) {
				System.out.println("not downloadable");
			} else {
				System.out.println("downloadable");
			}
			System.out.println();
		}
	}
}
