/*
 * Runs the SoapUI security test runner for one testcase at a time and turns the runner's console
 * output into execution steps and a pass/fail status. initialize reads the test root, the install
 * path, the Pro flag and the report path from configuration. preRun combines the root, the test
 * path and a file name into the project XML path. run builds a command line from these fields,
 * runs it through CRunner with the console written to a temp file, attaches that file and any
 * report files, and then parses it. So run depends on initialize and preRun having set the shared
 * fields first. scanPhysicalTests walks the test root and turns each testSuite element in any .xml
 * file into a scanned test listing its testCase children.
 */
package com.zenrano.xlauncher.soapui_security;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xagent.launcher.runner.CRunner;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CParamParsingException;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.regex.Pattern;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CLauncherImpl extends CLauncher implements IConstantsResults {
    
    /**
     * Prefix handed to the base class constructor for this launcher's trace output.
     */
    static final String TRACE_HEADER = "{soapui_sec    }  ";
    /**
     * Report files are only looked for after a run and are attached only if they exist. The PDF is
     * expected in a subfolder named after the test.
     */
    static final String JUNIT_REPORT_FILENAME = "report.xml";
    static final String PDF_REPORT_FILENAME = "TestSuite Report.pdf";
    /**
     * Passed through -F only when running in Pro mode.
     */
    static final String REPORT_FORMAT = "PDF";
    static final String LAUNCHER_VERSION = "1.0.0";
    
    /**
     * Set by initialize. It is the base for project paths in preRun, the runner's working
     * directory in run, and the scan start point.
     */
    private String testRootPath;
    private String soapUIInstallPath;
    private boolean soapUIPro;
    private String reportFilePath;
    /**
     * Replaced by a new temp file on each run, and read afterwards by parseResultFile.
     */
    File consoleOutputFile;
    /**
     * Set by preRun. If preRun was never called, run builds a File from null here.
     */
    private String testProjectXml;            
    private File workingDir;
    
    private static final String SOAPUI_SECURITY_RUNNER = CUtils.getBatchName("securitytestrunner");

    /**
     * Constructs the object
     */
    public CLauncherImpl() {

        super(TRACE_HEADER);        
    }

    /**
     * Initialization function from launcher
     *
     * @return return status containing a message and set of execution steps which is displayed inside XLauncher's GUI
     */
    public CReturnStatus initialize(int sutId, String sutName, String sutVersion) {       
        
        // Stores the SUT details before anything else, even when parameter parsing later fails.
        this.setSutDetails(sutId,sutName,sutVersion);
        traceln((short) 3, "launcher executing in "+CUtils.getCurrentLocation()+"...");     
        printConfiguration();
        Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
                        
        // The four parameters are read in order, and the first one that fails to parse aborts the
        // rest. Fields read before the failure keep their new values, while the later ones stay as
        // they were.
        try {
        	testRootPath   = this.getStringParamValue("General","Test root path");
        	soapUIInstallPath = this.getStringParamValue("soapUI","soapUI install path");
        	soapUIPro = this.getBooleanParamValue("soapUI","soapUI Pro");
        	reportFilePath = this.getStringParamValue("soapUI","report path");
            
        } catch (CParamParsingException e){
        	
        	traceln((short) 1, "parsing error during initialization");
        	executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(),(short) 2,"Exception during initialize: "+e.getMessage()));
        	CUtils.showErrorMessage(null,
        			"Error: Outdated configuration",
        			"At least one launcher is requiring some missing configuration parameters.<br/>"
        			+"This may happen when a launcher is updated and needs new or modified parameters.",
        			"Please go to the <b>Configuration</b> tab and create a new configuration "+
        			"for the indicated category<br/>(and of course select this new configuration)",
        			0);
        	// Status 2 goes with failures throughout this class, and status 1 with success.
        	return new CReturnStatus((short) 2, executionSteps);
        }                

        return new CReturnStatus((short) 1, executionSteps);
    }

    /**
     * Computes the path of the SoapUI project file of the test.
     * 
     * @param testId identifier of the test
     * @param testPath path of the test relative to the test root path
     * @param testName name of the test
     * @param attributes attributes of the test
     * @param xmlFileName file name of the SoapUI project
     * @return passed status
     */
    public CReturnStatus preRun(int testId, String testPath, String testName,Vector<CTestAttribute> attributes, String xmlFileName) {
        
        traceln((short) 3, "preRun testId="+testId+" testPath="+testPath+" ["+testName+"]...");
        // Example: root "/tests", testPath "a/b" and xmlFileName "p.xml" give "/tests/a/b/p.xml".
        // An empty testPath gives "/tests/p.xml", with no doubled separator.
        testProjectXml = testRootPath+(testPath.length()>0?"/"+testPath:"")+"/"+xmlFileName;
        Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
        return new CReturnStatus((short) 1, executionSteps);                
    }

    /**
     * Main function from launcher.
     * <p> Runs the SoapUI security test runner on the testcase and parses its console output.
     */
    public CReturnStatus run(int testId, String testPath, String testName,int testcaseId, int testcaseIndex, String testcaseName,Vector<CTestcaseParam> testcaseParams,String endpoint) {
       
        traceln((short) 3, "run testId="+testId+" testPath="+testRootPath+"/"+testPath+"/"+testName+" testcaseIndex="+testcaseIndex+"...");
        Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
                
        // The runner always executes from the test root, whatever the test path is.
        workingDir = new File(testRootPath);       
        
        String shellInput = "";
        try {
        	// A new temp file is made for every run. deleteOnExit only removes these files when
        	// the JVM ends, so they pile up over a long session.
        	consoleOutputFile = File.createTempFile("soapui_console_",".txt");
        	consoleOutputFile.deleteOnExit();
        } catch (IOException e){
        	traceln((short) 1, "Couldn't create console file!");
        	executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2, "Couldn't create console file: "+e));
        	return new CReturnStatus((short) 2, executionSteps);
        }
    	CFileUtils.deleteAndTouchFile(consoleOutputFile);        	             
        // Pro command line. The runner script and the project path are quoted through
        // quoteFilePath, but suite and case names are simply wrapped in double quotes. A non-empty
        // endpoint "E" adds "-eE ", and an empty one adds only a space.
        shellInput = CFileUtils.quoteFilePath(soapUIInstallPath+"/bin/"+SOAPUI_SECURITY_RUNNER)+ " -r -j -F"+REPORT_FORMAT+" -R\"TestSuite Report\" -f"+CFileUtils.quoteFilePath(this.reportFilePath)+" -s\"" +testName +"\" -c\""+testcaseName+ "\" "+(endpoint.length()>0?"-e"+endpoint+" ":" ")+CFileUtils.quoteFilePath(new File(testProjectXml).getAbsolutePath());        

        // For non-Pro runs the command is rebuilt without -F, -R and -f, discarding the Pro
        // string. The report path is then not passed, although run still looks for reports there
        // afterwards.
        if(!this.soapUIPro)
        	shellInput = CFileUtils.quoteFilePath(soapUIInstallPath+"/bin/"+SOAPUI_SECURITY_RUNNER)+ " -r -j -s\"" +testName +"\" -c\""+testcaseName+ "\" "+(endpoint.length()>0?"-e"+endpoint+" ":" ")+CFileUtils.quoteFilePath(new File(testProjectXml).getAbsolutePath());
                     
        traceln((short) 3, "SoapUI launcher version = "+LAUNCHER_VERSION); //NON-NLS                                                           

		// The label joins the identifiers, e.g. testId 7, path "a", name "S" and index 2 give "[7]
		// a:S.2".
		CRunner runner = new CRunner("["+testId+"] "+testPath+":"+testName+"."+testcaseIndex, shellInput, workingDir);
		
        short result = runner.requestAction((short) 0,(short) -2,consoleOutputFile);     
        // The console file is attached whatever the runner result, so it is there even when the
        // run failed.
        addTestcaseMessageAttachment(consoleOutputFile);
        addReport(new File(reportFilePath,JUNIT_REPORT_FILENAME));
        addReport(new File(reportFilePath+"/"+testName,PDF_REPORT_FILENAME));
        // On result 2 the console is still parsed so its totals appear as steps. However, the
        // status from parseResultFile is ignored and 2 is returned.
        if(result==2) {        	
        	executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(),(short) 2,"script interpretation failed"));
            parseResultFile(executionSteps);
            return new CReturnStatus((short) 2, executionSteps);
        }
        // Otherwise the final status is decided entirely by the console parsing.
        executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1,"execution process succeeded"));
       	return parseResultFile(executionSteps);
        
    }
    
    /**
     * Attaches the report only if it exists. A missing report is traced at level 3 and never turns
     * the testcase into a failure.
     */
    private void addReport(File reportFile) {
    	
    	String path = reportFile.getAbsolutePath();
    	if(reportFile.exists()) {
    		traceln((short) 3,"Adding report attachment: "+path);
    		this.addTestcaseMessageAttachment(reportFile);
    		traceln((short) 3,"Report attachment added: "+path);
    	} else {
    		traceln((short) 3,"Could not find report file \""+path+"\"...");
    	}
    }
    

    /**
     * 
     * @param testId identifier of the test
     * @param testPath path of the test
     * @param testName name of the test
     * @return passed status
     */
    public CReturnStatus postRun(int testId, String testPath, String testName) {
     
        // Nothing to clean up per test, so postRun always reports success.
        traceln((short) 3, "postRun testId="+testId+" testPath="+testPath+":"+testName+"...");
        Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
        executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1,"postRun: succeeded"));
    	return new CReturnStatus((short) 1, executionSteps);             
    }
                

    /**
     *
     * @return closing status and optional message which are displayed inside XLauncher's GUI
     */
    public CReturnStatus terminate() {
        // Always reports status 1 with a single step.
        Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
        executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1,"Terminate"));
        return new CReturnStatus((short) 1, executionSteps);        
    }

    /**
     * @return true
     * @see com.zenrano.xagent.launcher.CLauncher#canScanPhysicalTests()
     */
    public boolean canScanPhysicalTests() { return true; }
    


    /**
     * Called to perform a recursive search for TestCases and TestSuites in the specified test root path and all subfolders
     * @return vector of tests which were found
     */
    public Vector<CScannedTest> scanPhysicalTests() {                
        // An empty vector is returned when the root is missing or not a directory, so callers see
        // no tests rather than an error.
        Vector<CScannedTest> res;

        res = new Vector<CScannedTest>();
        
        //some diagnostics
        File testRoot = new File(CFileUtils.getFilePathWithValidSeparator(testRootPath));
       if (testRoot==null || !testRoot.exists() || !testRoot.isDirectory()) { 
            traceln((short) 1, "Test root path does not exist or is not a directory!");
            return res;
       }

        //scan dir recursively
        recursivelyScanFolderForTestcases(res, testRoot, "^.*$","/","");  //NON-NLS  
        
        return res;        
    }    
    
    /**
     * 
     * @param res vector receiving the tests found
     * @param currentFolder folder to scan
     * @param folderRegex regex that subfolder names must match to be scanned
     * @param resultFileSeparator separator used in the resulting paths
     * @param parentPath relative path of the current folder
     */    
    protected void recursivelyScanFolderForTestcases(Vector<CScannedTest> res, File currentFolder, String folderRegex, String resultFileSeparator, String parentPath) {        
        System.err.println("--> scanning "+currentFolder.getAbsolutePath()+" (relative path = "+parentPath+")");
        
        if (currentFolder==null || !currentFolder.exists() || !currentFolder.isDirectory()) {                       
            return;
        }

        // listFiles gives null when the folder can't be listed, and the folder is then silently
        // skipped.
        File[] childFiles = currentFolder.listFiles();
        if (childFiles==null) {            
            return;
        }

        //parse files
        for (int i=0;i<childFiles.length;i++) {            
            File nextFile = childFiles[i];
            if (nextFile.isDirectory()) {
                //subfolder found
                if (Pattern.matches(folderRegex, nextFile.getName())) {
                    //folder ok
                    recursivelyScanFolderForTestcases(res, nextFile, folderRegex, resultFileSeparator,parentPath.trim().length()>0?parentPath+resultFileSeparator+nextFile.getName():nextFile.getName());                
                } else {
                    //folder should be skipped according to the regex filter
                    System.err.println("skipping folder \""+parentPath+resultFileSeparator+nextFile.getName()+"\"...");
                }
            } else {
                
                // The extension comparison ignores case, so ".XML" files are scanned as well.
                if(CFileUtils.getExtension(nextFile)!=null && CFileUtils.getExtension(nextFile).equalsIgnoreCase("xml")) {

                	try {
	                	Document xmlDoc = CXmlDocumentFactory.createXMLDoc(nextFile);
	                	// local-name() matches testSuite elements at any depth, whatever namespace
	                	// prefix they use.
	                	NodeList testSuiteList = CXmlDocumentFactory.getNodeObjListFromXPath(xmlDoc, "//*[local-name()='testSuite']");
	                	
	                    for (int j=0;j<testSuiteList.getLength();j++) {

	                        Node testSuite = testSuiteList.item(j);
	                        // A testSuite without a name attribute throws here. The catch below
	                        // then skips the rest of this file, but suites already added from it
	                        // stay in the result.
	                        String testSuiteName = testSuite.getAttributes().getNamedItem("name").getNodeValue();
	                        System.out.println("> found test \""+parentPath+resultFileSeparator+testSuiteName+"\"");
	                        // The test's path comes from getParentPath applied to the current
	                        // relative path, using the first character of the separator.
	                        CScannedTest newTest = new CScannedTest(testSuiteName,CFileUtils.getParentPath(parentPath, resultFileSeparator.charAt(0)));
	                        
	                        // Relative XPath, so only direct testCase children of this suite are
	                        // listed.
	                        NodeList testCaseList = CXmlDocumentFactory.getNodeObjListFromXPath(testSuite, "*[local-name()='testCase']");	                        
	                        
	                        for (int k=0;k<testCaseList.getLength();k++) {
	                            
	                            Node testCase = testCaseList.item(k);
	                            String testCaseName = testCase.getAttributes().getNamedItem("name").getNodeValue();
	                            System.out.println("> found testcase \""+parentPath+resultFileSeparator+testCaseName+"\"");
	                            
	                            // Testcases are numbered from 1 in document order.
	                            newTest.addScannedTestcase(k+1, testCaseName);
	                        }
	                        
	                        //add the test unless it is already present
	                        if (newTest!=null && !res.contains(newTest)) {
	                        	res.add(newTest);
	                        }
	                    }
	                } catch (DOMException e) {
	                		System.out.println("> parsing issue (DOM exception probably because the file is not a soapui xml file)");
	                } catch (Exception e){
	                		System.out.println("> parsing issue (probably not a soapui xml file): "+e);
	                }
                }
            }
        }    
    }
    
    /**
     * Parses the console output of the runner into execution steps.
     * @param executionSteps vector receiving the execution steps
     * @return failed status if a failed request or a parsing error was found, passed status otherwise
     */
    private CReturnStatus parseResultFile(Vector<CExecutionStep> executionSteps) {
        
    	// consoleOutputFile is the temp file assigned by the current run. parseResultFile is only
    	// reached from run, after the runner has used that file.
    	if (!consoleOutputFile.exists()) {
            traceln((short) 1, "Result file not found!");
            executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2,"run: result file not found!"));
            return new CReturnStatus((short) 2, executionSteps);            
        }        
        executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1,"run: result file found"));
                              
        boolean endedWithError = false;
        // try-with-resources closes both readers, even when reading fails. The platform default
        // charset is used.
        try (FileInputStream fis = new FileInputStream(consoleOutputFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis))) {
                        
            String strLine;            
            
            while ((strLine = br.readLine()) != null)   {
            	
            	// Trimming lets indented runner output still match the prefixes below.
            	strLine = strLine.trim();
            	System.out.println(">"+strLine);
            	
            	// Recognised lines are copied into steps word for word, while all other lines are
            	// only echoed to stdout. Timing lines use level 6 and the total counters use level
            	// 8.
            	if(strLine.startsWith("Time Taken")){
            		executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 6,strLine));            		
            	} else if (strLine.startsWith("Total SecurityTests")) {            		
            		executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8,strLine));            	
            	} else if (strLine.startsWith("Total SecurityScans")){
            		executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8,strLine));
            	} else if (strLine.startsWith("Total SecurityScan Requests")){
            		executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 8,strLine));
            	} else if (strLine.startsWith("Total Failed SecurityScan Requests")){
            		// Example: "Total Failed SecurityScan Requests: 0" contains the marker at
            		// index 13 and gives a step with status 1. "...: 3" gives a step with status 2
            		// and sets the error flag.
            		if (strLine.indexOf("SecurityScan Requests: 0")>0) {
            			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 1,strLine));
            		} else {
            			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2,strLine));
            			// Reading goes on after a failure so later lines are still recorded.
            			endedWithError =true;
            		}
            	}
            	
            }
            
        } catch (Exception e) {//Catch exception if any
        	// A read error marks the run as failed but keeps the steps collected so far.
        	traceln((short) 1, "exception while parsing the result file: "+e);
            executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), (short) 2,"Exception while parsing the result file: "+e));
            endedWithError = true;
        }
        


        // If no failed-requests line appears at all, the flag stays false and the run passes.
        if (endedWithError) {
            return new CReturnStatus((short) 2, executionSteps);
        }
        

        return new CReturnStatus((short) 1, executionSteps);
    }   
}
