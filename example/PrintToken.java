/*
 * Prints whatever KAuthTokenHelper.getTokenKey returns; any exception escapes main.
 */
import com.evnenia.qrcodereader.api.KAuthTokenHelper;

public class PrintToken {
  public static void main(String[] args) throws Exception {
    System.out.println(KAuthTokenHelper.getTokenKey());
  }
}
