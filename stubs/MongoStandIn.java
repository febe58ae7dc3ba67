// Stand-in for the MongoDB server, which can't be had here: de.bwaldvogel's mongo-java-server
// (memory backend) listening where mongodb.connection-string points, with the users of seed-users.json
// loaded into the database that mongodb.database names. Its data lives in memory only.
// Run by stubs/start.sh: java -cp <plug-in classes and test class path> stubs/MongoStandIn.java stubs/seed-users.json
import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.obtaro.userfederationservice.config.ConfigManager;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bson.Document;

public class MongoStandIn {
    public static void main(String[] args) throws Exception {
        ConfigManager config = ConfigManager.getInstance();
        String uri = config.getProperty("mongodb.connection-string");
        String host = new ConnectionString(uri).getHosts().get(0);
        String[] hostAndPort = host.contains(":") ? host.split(":") : new String[] {host, "27017"};

        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind(hostAndPort[0], Integer.parseInt(hostAndPort[1]));
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));

        String json = Files.readString(Path.of(args[0]));
        List<Document> users = Document.parse("{\"users\": " + json + "}").getList("users", Document.class);
        try (MongoClient client = MongoClients.create(uri)) {
            client.getDatabase(config.getProperty("mongodb.database")).getCollection("users").insertMany(users);
        }
        System.out.println("MongoDB stand-in on " + uri + " with " + users.size() + " seed users");
        Thread.currentThread().join();
    }
}
