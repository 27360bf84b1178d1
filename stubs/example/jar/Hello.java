// Demo program for the jar launcher: writes a greeting into the file named by its first argument
// and exits with the code given as its second (0 by default).
import java.io.FileWriter;
import java.io.IOException;

public class Hello {
	public static void main(String[] args) throws IOException {
		try (FileWriter writer = new FileWriter(args[0])) {
			writer.write("hello from the jar\n");
		}
		System.out.println("wrote " + args[0]);
		System.exit(args.length > 1 ? Integer.parseInt(args[1]) : 0);
	}
}
