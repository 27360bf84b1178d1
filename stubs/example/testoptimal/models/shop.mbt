# Demo model for the testoptimal launcher, run by the TestOptimal stand-in server: one line per
# test case, its steps (state=status) in order. "browse" passes, "checkout" fails.
plugins: WebDriver
browse: home=passed catalog=passed product=passed
checkout: basket=passed payment=failed
