<?php
// Demo test for the phpunit launcher: testDiscount fails.
use PHPUnit\Framework\TestCase;

class PriceTest extends TestCase
{
    public function testRounding(): void
    {
        $this->assertSame(3.0, round(2.6));
    }

    public function testDiscount(): void
    {
        $this->assertSame(90, 100 - 20, 'discount is 10');
    }
}
