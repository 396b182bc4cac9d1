/*
 * Checks that TypeConverter turns a key-value record into a URLString. The record's url value
 * becomes the URL, the record itself is kept as the option, and a value that is no URL gives null.
 */
package crawler.seeder.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import crawler.data.KeyValueData;
import crawler.data.URLString;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.ConstructorArguments;

import org.junit.Test;

public class TypeConverterTest {

	@Test
	public void convertsTheUrlOfARecordAndDropsABadOne() {
		TypeConverter converter = new TypeConverter(new ConstructorArguments());
		QueueLinkerService service = new QueueLinkerService("test", new AtomicBoolean());
		KeyValueData record = new KeyValueData(Collections.<String, Object>singletonMap("url", "http://a.example/t"));
		URLString url = converter.execute(record, service);
		assertEquals("http://a.example/t", url.getURL());
		assertSame(record, url.getOption());
		// "no url" has no scheme, and the converter is expected to return null for it rather than
		// throw.
		assertNull(converter.execute(new KeyValueData(Collections.<String, Object>singletonMap("url", "no url")), service));
	}
}
