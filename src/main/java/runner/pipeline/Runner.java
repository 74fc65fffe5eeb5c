package runner.pipeline;

import helper.Config;

import java.io.File;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Subclasses add their options in addOptions, which runs inside this constructor before parsing,
 * so it must not depend on subclass fields.
 */
public abstract class Runner {

	/** Used to read options given from command line */
	protected CommandLine commandLine;

	/** Requested options from command line to be set in the constructor */
	protected Options options;

	/**
	 * @param args
	 *            command line arguments
	 */
	public Runner(String[] args) {
		try {
			this.options = new Options();
			this.options.addOption("h", "help", false, "Display this message");
			Option c = new Option("c", "config", true, "Use given config file");
			c.setRequired(true);
			this.options.addOption(c);
			addOptions();
			this.commandLine = new DefaultParser().parse(this.options, args);
			// The config must be loaded before subclass constructors build paths from Config.
			Config.setProperties(new File(this.commandLine.getOptionValue('c')));
		} catch (ParseException e) {
			// On a parse error the usage is printed and the program ends.
			System.err.println(getHelpMessage());
			System.exit(1);
		}
	}

	protected abstract void addOptions();

	private String getHelpMessage() {
		return "Usage:\n" + this.options.getOptions().stream()
				.map(o -> "\t-" + o.getOpt() + " --" + o.getLongOpt() + "\t" + o.getDescription()
						+ (o.isRequired() ? " [required]" : " [optional]"))
				.collect(Collectors.joining("\n"));
	}

}
