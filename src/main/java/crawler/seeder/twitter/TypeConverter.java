/*
 * Pipeline step that turns a key-value record into a URLString built from its "url" entry, and
 * hands the record itself to the URLString constructor as well.
 */
package crawler.seeder.twitter;

import crawler.data.KeyValueData;
import crawler.data.URLString;

import java.net.MalformedURLException;

import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.ConstructorArguments;
import jp.queuelinker.module.base.PushModule;

public class TypeConverter extends PushModule<KeyValueData, URLString> {

	public TypeConverter(ConstructorArguments arguments) {
		super(arguments);
	}

	@Override
	public URLString execute(KeyValueData element, QueueLinkerService service)
			{
		// A malformed URL has its stack trace printed, and null is returned instead of a
		// URLString.
		try {
			return new URLString((String) element.getValue("url"), element);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

}
