// Stand-in for the test agent's part (the agent is not in this repo): loads the launcher a session
// file names, configures it, runs the session (or scans with the argument "scan") and prints what
// each call returns.
package com.zenrano.xagent.launcher;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.CTestExecution;
import com.zenrano.xagent.CTestcaseExecution;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;

import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CAgentExample {

	public static void main(String[] args) throws Exception {
		run(new File(args[0]), args.length > 1 && args[1].equals("scan"), System.out);
	}

	public static void run(File sessionFile, boolean scan, PrintStream out) throws Exception {
		Element session = CXmlDocumentFactory.createXMLDoc(sessionFile).getDocumentElement();
		CLauncher launcher = (CLauncher) Class.forName("com.zenrano.xlauncher." + session.getAttribute("launcher") + ".CLauncherImpl")
				.getDeclaredConstructor().newInstance();
		for (Element param : children(session, "param")) {
			launcher.configuration.put(param.getAttribute("category") + "/" + param.getAttribute("name"), param.getAttribute("value"));
		}
		for (Element test : children(session, "test")) {
			Vector<CTestcaseExecution> testcases = new Vector<CTestcaseExecution>();
			for (Element testcase : children(test, "testcase")) {
				testcases.add(new CTestcaseExecution(id(testcase), testcase.getAttribute("name")));
				if (testcase.getAttribute("executable").equals("false")) {
					launcher.notExecutableTestcaseIdVector.add(id(testcase));
				}
				for (Element steps : children(testcase, "steps")) {
					StringWriter xml = new StringWriter();
					TransformerFactory.newInstance().newTransformer().transform(new DOMSource(steps), new StreamResult(xml));
					launcher.testcaseStepsLinkedHashMap.put(id(testcase), xml.toString());
				}
			}
			launcher.testExecutionVector.add(new CTestExecution(id(test), testcases));
		}

		CReturnStatus initialized = launcher.initialize(Integer.parseInt(session.getAttribute("sutId")), session.getAttribute("sutName"), session.getAttribute("sutVersion"));
		print(out, "initialize", initialized, launcher);
		if (initialized.status != 1) {
			return;
		}
		if (scan) {
			boolean canScan = launcher.canScanPhysicalTests();
			out.println("canScanPhysicalTests: " + canScan);
			if (canScan) {
				for (CScannedTest test : launcher.scanPhysicalTests()) {
					out.println(test);
				}
			}
			return;
		}
		for (Element test : children(session, "test")) {
			String path = test.getAttribute("path");
			String name = test.getAttribute("name");
			Vector<CTestAttribute> attributes = new Vector<CTestAttribute>();
			for (Element attribute : children(test, "attribute")) {
				attributes.add(new CTestAttribute(attribute.getAttribute("name"), attribute.getAttribute("value")));
			}
			print(out, "preRun " + id(test), launcher.preRun(id(test), path, name, attributes, test.getAttribute("extra")), launcher);
			for (Element testcase : children(test, "testcase")) {
				if (launcher.notExecutableTestcaseIdVector.contains(id(testcase))) {
					continue;
				}
				Vector<CTestcaseParam> params = new Vector<CTestcaseParam>();
				for (Element param : children(testcase, "param")) {
					params.add(new CTestcaseParam(param.getAttribute("name"), param.getAttribute("value")));
				}
				print(out, "run " + id(testcase), launcher.run(id(test), path, name, id(testcase), Integer.parseInt(testcase.getAttribute("index")),
						testcase.getAttribute("name"), params, testcase.getAttribute("extra")), launcher);
			}
			print(out, "postRun " + id(test), launcher.postRun(id(test), path, name), launcher);
		}
		print(out, "terminate", launcher.terminate(), launcher);
	}

	private static void print(PrintStream out, String call, CReturnStatus status, CLauncher launcher) {
		out.println(call + ": " + status);
		for (File file : launcher.sessionAttachments) {
			out.println("  session attachment " + file);
		}
		for (File file : launcher.testcaseAttachments) {
			out.println("  attachment " + file);
		}
		launcher.sessionAttachments.clear();
		launcher.testcaseAttachments.clear();
	}

	private static int id(Element element) {
		return Integer.parseInt(element.getAttribute("id"));
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> elements = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeName().equals(name)) {
				elements.add((Element) node);
			}
		}
		return elements;
	}
}
