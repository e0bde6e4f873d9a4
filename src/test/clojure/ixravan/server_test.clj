;; Tests the HTTP surface of the system built from the shipped settings, calling it through call
;; from test-system. The OpenAPI document and the docs UI are served without a token. The account
;; endpoint answers 401 without a known token and 403 without the restapi.read scope. Unknown paths
;; give 404 and unparsable JSON bodies give 400.
(ns ixravan.server-test
  (:require [clojure.test :refer [deftest is testing]]
            [ixravan.server :as server]
            [ixravan.test-system :refer [call settings]]))

(def ^:private system (server/system settings))

(deftest serves-the-spec-and-the-ui-without-a-token
  (let [{:keys [status body]} (call system :get "/api/openapi.json" nil)]
    (is (= 200 status))
    (is (contains? (:paths body) :/api/account)))
  ;; The docs path may answer with the page or with a redirect to it, so either status is accepted.
  (is (#{200 302} (:status (call system :get "/api/docs" nil)))))

(deftest authenticates-and-authorizes-the-api
  (testing "no token" (is (= 401 (:status (call system :get "/api/account" nil)))))
  (testing "unknown token" (is (= 401 (:status (call system :get "/api/account" "nope")))))
  (testing "token without restapi.read" (is (= 403 (:status (call system :get "/api/account" "local-noscope-token")))))
  (is (= {:status 200 :body {:accountId 1 :userId 2 :identity "reader@example.com" :scopes ["restapi.read"]}}
         ;; Privileges are dropped before comparing, so only the identity and scope fields are
         ;; pinned.
         (-> (call system :get "/api/account" "local-reader-token") (update :body dissoc :privileges)))))

(deftest unknown-paths-and-malformed-bodies
  (is (= 404 (:status (call system :get "/api/nothing-here" "local-admin-token"))))
  ;; The handler is called directly because call always encodes its body as valid JSON, while this
  ;; raw stream "{" is truncated JSON.
  (is (= 400 (:status ((server/app system) {:request-method :post :uri "/api/analytics/areas"
                                             :headers {"authorization" "Bearer local-admin-token"
                                                       "content-type" "application/json"}
                                             :body (java.io.ByteArrayInputStream. (.getBytes "{"))})))))
