# Demo unittest for the pyunit launcher: test_square fails.
import unittest


class Products(unittest.TestCase):
    def test_double(self):
        self.assertEqual(2 * 3, 6)

    def test_square(self):
        self.assertEqual(3 * 3, 6)


unittest.main()
