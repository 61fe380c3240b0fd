package cyratro;

/**
 * Ghi nhận các lớp đã được nạp (theo mã số của lớp)
 */
public final class Static {
    
    public static boolean[] registered = new boolean[16] ; 
    
    /**
     * The id must be 0 to 15, and any other value throws ArrayIndexOutOfBoundsException.
     */
    public static void regClass(int id) {
        registered[id] = true ; 
    }
}
