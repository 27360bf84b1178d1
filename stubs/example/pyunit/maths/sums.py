# Demo unittest for the pyunit launcher: passes.
import unittest


class Sums(unittest.TestCase):
    def test_add(self):
        self.assertEqual(2 + 2, 4)


unittest.main()
