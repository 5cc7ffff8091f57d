import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class QIK_TranslationTest {

	/** A missing text would reach SWT's setText as null and break the window that asks for it. */
	@Test
	void everyFetchedKeyHasACleanTextInAllFiveLanguages() throws Exception {
		Set<String> keys = new TreeSet<String>();
		Pattern fetch = Pattern.compile("fetch\\(\\s*\\w+\\s*,\\s*\"(\\w+)\"");
		try (Stream<Path> sources = Files.list(Paths.get("src", "main", "java"))) {
			for (Path source : (Iterable<Path>) sources::iterator) {
				Matcher m = fetch.matcher(Files.readString(source));
				while (m.find()) {
					keys.add(m.group(1));
				}
			}
		}
		assertTrue(keys.size() > 40);
		QIK_Translation t = new QIK_Translation();
		for (String lang : new String[] { "en", "de", "es", "fr", "tr" }) {
			for (String key : keys) {
				String text = t.fetch(lang, key);
				assertNotNull(text, lang + " " + key);
				// UTF-8 read as Latin-1 leaves a lead byte such as \u00c4 before a second odd character.
				assertFalse(text.matches("(?s).*[\u00c3\u00c4\u00c5][^\\x00-\\x7f].*"), lang + " " + key + ": " + text);
			}
		}
	}
}
