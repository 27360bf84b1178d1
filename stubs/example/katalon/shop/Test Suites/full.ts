<?xml version="1.0" encoding="UTF-8"?>
<!-- Demo test suite for the katalon launcher: Login passes, Checkout fails. -->
<TestSuiteEntity>
   <name>full</name>
   <testCaseLink>
      <testCaseId>Test Cases/Login</testCaseId>
   </testCaseLink>
   <testCaseLink>
      <testCaseId>Test Cases/Checkout</testCaseId>
   </testCaseLink>
</TestSuiteEntity>
