*** Settings ***
Documentation    Demo suite for the robot_framework_v3 launcher: one test case passes, one fails.

*** Variables ***
${ITEMS}    1

*** Test Cases ***
Add Items
    Log    adding ${ITEMS} items
    Should Be True    ${ITEMS} > 0

Remove Too Many
    Should Be Equal As Integers    ${ITEMS}    0    cart is not empty
