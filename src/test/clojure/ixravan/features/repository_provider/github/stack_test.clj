(ns ixravan.features.repository-provider.github.stack-test
  (:require [cheshire.core :as json]
            [clojure.test :refer [deftest is testing]]
            [ixravan.features.repository-provider.github.delta :as delta]
            [ixravan.features.repository-provider.github.stack :as stack]
            [ring.adapter.jetty :as jetty]))

(defn- with-github
  "Runs f with the api url of a local server that answers the check runs of one commit, throttles
  the first PATCH with Retry-After, and records the PATCH bodies."
  [check-runs f]
  (let [patches (atom [])
        throttled (atom false)
        server (jetty/run-jetty
                (fn [{:keys [request-method uri body]}]
                  (cond
                    (and (= :get request-method) (re-find #"/repos/acme/shop/commits/abc/check-runs$" uri))
                    {:status 200 :headers {"Content-Type" "application/json"}
                     :body (json/generate-string {:check_runs check-runs})}
                    (and (= :patch request-method) (not @throttled))
                    (do (reset! throttled true) {:status 429 :headers {"Retry-After" "0"} :body ""})
                    (= :patch request-method)
                    (do (swap! patches conj [uri (json/parse-string (slurp body) true)])
                        {:status 200 :headers {"Content-Type" "application/json"} :body "{}"})
                    :else {:status 404 :body ""}))
                {:port 0 :join? false})
        port (.getLocalPort (first (.getConnectors server)))]
    (try (f (str "http://localhost:" port) patches)
         (finally (.stop server)))))

(def ^:private pull-request
  {:url "https://github.com/acme/shop/pull/7" :head {:sha "abc"}
   :base {:ref "main"} :stack {:base {:ref "feature-a"}}})

(deftest stacking-a-pr-supersedes-its-old-check-runs
  (let [pr-url (:url pull-request)]
    (with-github
      [{:url "OLD" :external_id (str "PR#" pr-url) :name (delta/check-run-name "main")}
       {:url "NEW" :external_id (str "PR#" pr-url) :name (delta/check-run-name "feature-a")}
       {:url "DONE" :external_id (str "PR#" pr-url) :name "old" :conclusion "neutral"}
       {:url "OTHER" :external_id "someone-else" :name "lint"}
       {:url "COV" :external_id (str "COV#" pr-url) :name "Code Coverage (main)"}]
      (fn [api-url patches]
        (let [fix-url #(update % :url (fn [u] (str api-url "/check-runs/" u)))]
          (with-redefs [ixravan.features.repository-provider.github.checks/list-check-runs-for-ref
                        (let [list-runs ixravan.features.repository-provider.github.checks/list-check-runs-for-ref]
                          (fn [& args] (map fix-url (apply list-runs args))))]
            (stack/supersede-stale-check-runs {:token "t" :api-url api-url}
                                              "https://github.com/acme/shop" pull-request {:ch "feature-a"})))
        (testing "only our delta check run named after the old branch is superseded, after a throttled retry"
          (is (= ["/check-runs/OLD"] (map first @patches)))
          (is (= "neutral" (:conclusion (second (first @patches)))))
          (is (.startsWith ^String (get-in (second (first @patches)) [:output :title]) delta/superseded-title-prefix)))))))

(deftest a-failed-update-does-not-stop-the-others
  (let [calls (atom [])]
    (stack/apply-updates! (fn [url _] (swap! calls conj url) (when (= url "a") (throw (ex-info "boom" {}))))
                          [["a" {}] ["b" {}]])
    (is (= ["a" "b"] @calls))))

(deftest stack-retargets-only-on-another-base
  (is (stack/stack-retargets? pull-request))
  (is (not (stack/stack-retargets? (assoc-in pull-request [:stack :base :ref] "main"))))
  (is (not (stack/stack-retargets? (dissoc pull-request :stack)))))
