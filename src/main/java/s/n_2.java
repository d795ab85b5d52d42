package s;

/** Base of the string helpers o_2, p_2 and h_2. */
public abstract class n_2 {
}
