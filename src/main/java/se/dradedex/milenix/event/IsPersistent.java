package se.dradedex.milenix.event;

/** Marks a MileNixListener that stays registered when the skin changes. */
public interface IsPersistent {
}
