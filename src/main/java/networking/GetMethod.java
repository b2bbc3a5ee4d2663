package networking;

// SKELETON (issue 4): replaced by the real class
public class GetMethod {
    public GetMethod(NetworkCallback cb, boolean b) { }
    public void execute(String... params) { }
}
