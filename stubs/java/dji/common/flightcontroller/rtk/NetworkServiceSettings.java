// Stand-in for the DJI Mobile SDK: a custom NTRIP server's settings; the simulated network service contacts no
// server, so they are taken and dropped.
package dji.common.flightcontroller.rtk;

public class NetworkServiceSettings {
    public static class Builder {
        public Builder ip(String ip) {
            return this;
        }

        public Builder port(int port) {
            return this;
        }

        public Builder mountPoint(String mountPoint) {
            return this;
        }

        public Builder userName(String userName) {
            return this;
        }

        public Builder password(String password) {
            return this;
        }

        public NetworkServiceSettings build() {
            return new NetworkServiceSettings();
        }
    }
}
