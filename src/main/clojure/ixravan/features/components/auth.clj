;; Finds a request's user by looking up its bearer token in the component's :tokens map.
(ns ixravan.features.components.auth
  "The authenticated user of a request. The sign-in service is not part of this program: the auth
  component holds the settings' :tokens, a map from bearer token to its user (:user-id
  :account-id :identity :scopes :privileges :project-privileges).")

(defn- bearer-token [request]
  ;; The scheme matches in any case and must be followed by whitespace. re-matches must cover the
  ;; whole header, so extra text after the token gives nil.
  (some->> (get-in request [:headers "authorization"])
           (re-matches #"(?i)bearer\s+(\S+)")
           second))

(defn user [auth request]
  ;; A missing header, a malformed header or an unknown token all give nil.
  (when-let [token (bearer-token request)]
    (get (:tokens auth) token)))
