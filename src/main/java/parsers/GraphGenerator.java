package parsers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Writes a model as text through a Velocity template read from the classpath, e.g. an RMC or
 * RSSG as a Graphviz graph with "RSSG2dotHTML.vm". The template sees the model as $model and
 * parsers.Utils as $utils.
 */
public class GraphGenerator {

	public static void generate(OutputStream out, Object model, String templateName) {
		VelocityEngine engine = new VelocityEngine();
		engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
		engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
		engine.init();
		Template template = engine.getTemplate(templateName);
		VelocityContext context = new VelocityContext();
		context.put("model", model);
		context.put("utils", new Utils());
		// merged whole first: JustifiedStream reindents whole lines and would drop the spaces
		// at the start of each piece the template writes
		StringWriter text = new StringWriter();
		template.merge(context, text);
		try {
			Writer writer = new JustifiedStream(out);
			writer.write(text.toString());
			writer.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
