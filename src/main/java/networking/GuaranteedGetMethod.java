package networking;

// SKELETON (issue 4): replaced by the real class
public class GuaranteedGetMethod {
    public GuaranteedGetMethod(NetworkCallback cb) { }
    public void execute(String... params) { }
}
