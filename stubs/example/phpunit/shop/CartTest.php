<?php
// Demo test for the phpunit launcher: passes.
use PHPUnit\Framework\TestCase;

class CartTest extends TestCase
{
    public function testTotal(): void
    {
        $this->assertSame(30, array_sum([10, 20]));
    }
}
