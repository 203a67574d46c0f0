// Stand-in for the MongoDB server (not served by the registries here): hands on to
// de.bwaldvogel:mongo-java-server, an in-memory MongoDB wire-protocol server, on 127.0.0.1.
// Its data lasts as long as the process. Usage: java -cp <its classpath> MongoStandIn.java [port]
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        System.out.println("MongoDB stand-in on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
