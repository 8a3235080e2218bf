/*
 * Stand-in for Yamler's YamlConfig, on SnakeYAML. Each public field of the subclass is a key (its
 * @Path or its name), written with its @Comment or @Comments above it and CONFIG_HEADER at the top.
 * init() writes the defaults when CONFIG_FILE is absent; otherwise it reads the keys present into
 * the fields and writes the file back, so missing keys are added. Invalid YAML makes it throw.
 */
package net.cubespace.Yamler.Config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfig {
	protected String[] CONFIG_HEADER;
	protected File CONFIG_FILE;

	public void init() throws IOException, ReflectiveOperationException {
		if (CONFIG_FILE.exists()) {
			Map<String, Object> values = new Yaml().load(new String(Files.readAllBytes(CONFIG_FILE.toPath()), StandardCharsets.UTF_8));
			for (Field field : fields())
				if (values.containsKey(key(field)))
					field.set(this, values.get(key(field)));
		}
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		Yaml yaml = new Yaml(options);
		StringBuilder out = new StringBuilder();
		for (String line : CONFIG_HEADER)
			out.append("# ").append(line).append('\n');
		for (Field field : fields()) {
			out.append('\n');
			List<String> comments = new ArrayList<String>();
			if (field.isAnnotationPresent(Comment.class))
				comments.add(field.getAnnotation(Comment.class).value());
			if (field.isAnnotationPresent(Comments.class))
				Collections.addAll(comments, field.getAnnotation(Comments.class).value());
			for (String line : comments)
				out.append(("# " + line).trim()).append('\n');
			out.append(yaml.dump(Collections.singletonMap(key(field), field.get(this))));
		}
		CONFIG_FILE.getParentFile().mkdirs();
		Files.write(CONFIG_FILE.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
	}

	private List<Field> fields() {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : getClass().getDeclaredFields())
			if (Modifier.isPublic(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()))
				fields.add(field);
		return fields;
	}

	private static String key(Field field) {
		return field.isAnnotationPresent(Path.class) ? field.getAnnotation(Path.class).value() : field.getName();
	}
}
