// Stand-in for the DJI Mobile SDK: a custom NTRIP server's settings.
package dji.common.flightcontroller.rtk;

public class NetworkServiceSettings {
    public String ip, mountPoint, userName, password;
    public int port;

    public static class Builder {
        private final NetworkServiceSettings s = new NetworkServiceSettings();

        public Builder ip(String ip) {
            s.ip = ip;
            return this;
        }

        public Builder port(int port) {
            s.port = port;
            return this;
        }

        public Builder mountPoint(String mountPoint) {
            s.mountPoint = mountPoint;
            return this;
        }

        public Builder userName(String userName) {
            s.userName = userName;
            return this;
        }

        public Builder password(String password) {
            s.password = password;
            return this;
        }

        public NetworkServiceSettings build() {
            return s;
        }
    }
}
