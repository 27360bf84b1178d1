<?xml version="1.0" encoding="UTF-8"?>
<!-- Demo test suite for the katalon launcher: its test case passes. -->
<TestSuiteEntity>
   <name>smoke</name>
   <testCaseLink>
      <testCaseId>Test Cases/Login</testCaseId>
   </testCaseLink>
</TestSuiteEntity>
