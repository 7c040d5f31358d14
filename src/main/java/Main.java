/*
 * Starts the HTTP daemon, passing the command-line arguments on unchanged.
 */
import com.seldavex.http.daemon.HttpDaemonizer;

public class Main {

    public static void main(String... args){
        new HttpDaemonizer(args).start();
    }

}
