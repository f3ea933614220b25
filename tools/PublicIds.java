/*
 * Parses the class blocks of R.java with regular expressions and turns each int field into a
 * public entry that keeps its number. defined scans res first, and its type/name set decides which
 * non-id fields are kept. Both files are built in memory and written only at the end.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step: writes public.xml and ids.xml from R.java, so that aapt gives each resource that
 * res/ defines the number the committed R.java holds. Usage: PublicIds R.java resDir outValuesDir
 */
public class PublicIds {

	public static void main(String[] args) throws IOException {
		String r = Files.readString(Paths.get(args[0]), StandardCharsets.UTF_8);
		Set<String> defined = defined(Paths.get(args[1]));
		StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		// The lazy body stops at the first newline followed by four spaces and a brace, so this
		// relies on R.java's indentation of nested classes.
		Matcher section = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(r);
		while (section.find()) {
			String type = section.group(1);
			// Styleable fields get no public or id entry.
			if (type.equals("styleable")) {
				continue;
			}
			Matcher entry = Pattern.compile("public static final int (\\w+) = (\\d+);").matcher(section.group(2));
			while (entry.find()) {
				String name = entry.group(1);
				// Id fields skip the defined check and are always written to both files.
				if (type.equals("id")) {
					ids.append("    <item type=\"id\" name=\"").append(name).append("\"/>\n");
				} else if (!defined.contains(type + "/" + name)) {
					continue;
				}
				// For example, 2131230720 is formatted as id="0x7f080000", zero-padded to eight
				// hex digits.
				pub.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, Long.parseLong(entry.group(2))));
			}
		}
		Path out = Paths.get(args[2]);
		Files.createDirectories(out);
		Files.writeString(out.resolve("public.xml"), pub.append("</resources>\n"), StandardCharsets.UTF_8);
		Files.writeString(out.resolve("ids.xml"), ids.append("</resources>\n"), StandardCharsets.UTF_8);
	}

	/** type/name of every resource under res: files by their folder, values by their element. */
	private static Set<String> defined(Path res) throws IOException {
		Set<String> names = new HashSet<String>();
		Pattern value = Pattern.compile("<(\\w+)[^>]*?\\bname=\"(\\w+)\"");
		try (Stream<Path> files = Files.walk(res)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// The qualifier is dropped, so drawable-hdpi becomes drawable and values-de
				// becomes values.
				String folder = file.getParent().getFileName().toString().split("-")[0];
				String name = file.getFileName().toString();
				if (!folder.equals("values")) {
					// The name is cut at the first dot, so icon.9.png gives drawable/icon.
					names.add(folder + "/" + name.substring(0, name.indexOf('.')));
					continue;
				}
				Matcher m = value.matcher(Files.readString(file, StandardCharsets.UTF_8));
				while (m.find()) {
					// These element names are renamed to match R's class names, for example
					// string-array becomes array.
					String type = m.group(1).replace("string-array", "array").replace("declare-styleable", "styleable");
					names.add(type + "/" + m.group(2));
				}
			}
		}
		return names;
	}
}
