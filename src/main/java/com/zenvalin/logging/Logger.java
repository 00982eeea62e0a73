package com.zenvalin.logging;

/**
 * The name under which the player classes log. Tags and levels are those of Logger2.
 */
public class Logger extends Logger2 {
}
