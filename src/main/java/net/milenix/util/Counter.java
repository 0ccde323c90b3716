package net.milenix.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread safe count of processed items. Being a Number, it formats as its value in messages.
 */
public class Counter extends AtomicLong {
}
