/*
 * Holds crawler-wide settings shared as static constants: the HTTP client identity, connection and
 * socket timeouts, connection pool sizes, byte limits for downloaded HTML and robots.txt, sizing
 * values for queues and data structures, and the element and attribute pairs that the parse
 * modules scan for links.
 */
package crawler.modules;

public class MiscConstant {

    public static final String USER_AGENT = "Mozzila/5.0 (compatible; ExampleLab-Robot/1.0; http://crawler.example/info.html)";
    public static final int CONNECTION_TIMEOUT = 5000;
    public static final int SOCKET_TIMEOUT= 5000;

    /**
     * Each row is an element name and the attribute that holds its link, used as the selector
     * tag[attribute]; link appears twice so that both its href and its src are scanned.
     */
    public static final String[][] tags= {
	{"a"     , "href"},
	{"area"  , "href"},
	{"link"  , "href"},
	{"link"  , "src" },
	{"frame" , "src" },
	{"iframe", "src" },
	{"img"   , "src" }
    };

    public static final int BOX_COUNT = 1_000_000;
    public static final int QUEUE_COUNT = 0x2000;
    public static final int URL_LIMIT_PER_QUEUE = 5000;
    public static final long TIMER_INTERVAL = 2000;

    public static final long HTML_LENGTH_LIMIT = 0x100000;
    public static final long ROBOTS_LENGTH_LIMIT = 0x100000;

    public static final int PREDICT_DATA_SIZE = 0x2000000;
    public static final int HASH_FUNCTION_SIZE = 11;
    public static final double ALLOWED_FALSE_POSITIVE_RATE = 0.1;

    public static final int MAX_CONNECTION_POOL_SIZE = 12000;
    public static final int MAX_CONNECTION_POOL_SIZE_PER_ROUTE = 10;
    public static final long IDLE_TIMEOUT_IN_MILLIIS =10;

}
