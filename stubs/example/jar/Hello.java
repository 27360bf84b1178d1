// Demo program for the jar launcher: writes a greeting into the file named by its first argument
// (greeting.txt by default) and exits with the code given as its second (0 by default).
import java.io.FileWriter;
import java.io.IOException;

public class Hello {
	public static void main(String[] args) throws IOException {
		String file = args.length > 0 ? args[0] : "greeting.txt";
		try (FileWriter writer = new FileWriter(file)) {
			writer.write("hello from the jar\n");
		}
		System.out.println("wrote " + file);
		System.exit(args.length > 1 ? Integer.parseInt(args[1]) : 0);
	}
}
