/*
 * Parses change-data-capture JSON records into a buffer and posts them in batches as JSON over
 * HTTP to endpoints chosen per region. write adds one record and flushes once the buffer reaches
 * batchSize, and a single-thread scheduler also calls flush every batchIntervalMs. Both paths
 * share bulkRequests, so write and flush are synchronized on the writer. flush looks up each
 * record's domain region through JdbcJobExecutorUtil on the shared JDBC connection and posts each
 * group with doExecute. Records with no matching domain go to the first configured endpoint, and
 * the buffer is cleared only after every post returns 200.
 */
package com.synefen.flink.cdc.kafka.source.task.compnents;

import com.synefen.event.core.JsonProvider;
import com.synefen.event.core.JsonProviderImpl;
import com.synefen.event.core.dtos.HttpDomainRegionDTO;
import com.synefen.flink.cdc.kafka.source.task.cdcs.CdcSourceMeta;
import com.synefen.flink.cdc.kafka.source.task.proerpties.HttpRegionSinkProperty;
import com.synefen.flink.streaming.cores.JdbcJobExecutorUtil;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.flink.api.connector.sink2.SinkWriter;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class WebHttpSinkWriter implements SinkWriter<String> {
    private static final Logger logger = LoggerFactory.getLogger(WebHttpSinkWriter.class);
    /**
     * Holds the parsed records waiting to be sent; it is touched by the Flink task thread in write
     * and by the scheduler thread in flush.
     */
    private final List<WebContentParameterDTO> bulkRequests = new ArrayList<>();

    private transient CloseableHttpClient httpClient = null;
    private final int batchSize;
    private final int batchIntervalMs;
    private final JsonProvider jsonProvider;
    private final Collection<HttpRegionSinkProperty> httpRegionSinkProperties;
    /**
     * kafka主题
     */
    private final String kafkaCdcTopicPrefix;
    private final Connection connection;
    private final ScheduledExecutorService executorService;

    /**
     * @param batchSize                   每批次提交大小
     * @param batchIntervalMs             提交批次的间隔（默认间隔：5000ms;）
     * @param httpRegionSinkProperties    服务地址
     * @param kafkaCdcTopicPrefix kafka主题格式
     * @param connection 数据库连接
     */
    public WebHttpSinkWriter(int batchSize,
                             int batchIntervalMs,
                             Collection<HttpRegionSinkProperty> httpRegionSinkProperties,
                             String kafkaCdcTopicPrefix,
                             Connection connection) {
        this.httpRegionSinkProperties = httpRegionSinkProperties;
        this.kafkaCdcTopicPrefix = kafkaCdcTopicPrefix;

        // Any value below 10 falls back to 500, for example 0 gives 500 and 10 stays 10, so the
        // batchSize > 0 check in write always holds.
        if (batchSize < 10) {
            this.batchSize = 500;
        } else {
            this.batchSize = batchSize;
        }


        // An interval below 500 ms falls back to 5000 ms, for example 200 gives 5000 and 500 stays
        // 500.
        if (batchIntervalMs < 500) {
            this.batchIntervalMs = 5000;
        } else {
            this.batchIntervalMs = batchIntervalMs;
        }

        this.jsonProvider = new JsonProviderImpl();
        this.executorService = Executors.newSingleThreadScheduledExecutor();
        // The first timed flush runs one interval after construction; the catch keeps a failed run
        // from propagating, since a periodic task that throws suppresses all its later runs.
        executorService.scheduleAtFixedRate(() -> {
            try {
                flush(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                logger.error("执行数据推送发生异常", ex);
            }

        }, this.batchIntervalMs, this.batchIntervalMs, TimeUnit.MILLISECONDS);

        this.connection = connection;
        httpClient = HttpClients.createDefault();
    }

    @Override
    public synchronized void write(String element, Context context) throws IOException, InterruptedException {
        // A record that cannot be parsed or has no dbName fails the task with
        // IllegalArgumentException instead of being skipped.
        CdcSourceMeta sourceMeta = this.jsonProvider.toObject(CdcSourceMeta.class, element);
        if (sourceMeta == null || sourceMeta.getDbName() == null) {
            logger.error("当前无效数据:{}", element);
            throw new IllegalArgumentException(element);
        }


        // The topic template is filled by plain text replacement, for example
        // "cdc.[dbName].[tableName]" with db "crm" and table "user" gives "cdc.crm.user".
        String key = sourceMeta.getId();
        //主题格式化
        String topic = getKafkaCdcTopicPrefix()
                .replace("[dbName]", sourceMeta.getDbName())
                .replace("[tableName]", sourceMeta.getTableName());
        bulkRequests.add(WebContentParameterDTO.create(topic, key, element, sourceMeta.getDomainId()));

        // With batchSize 500, the 500th buffered record triggers a flush on this thread.
        if (batchSize > 0 && batchSize <= bulkRequests.size()) {
            flush(true);
        }
    }

    /**
     * Sends everything currently buffered; an empty buffer returns at once without touching the
     * database.
     */
    public synchronized void flush(boolean endOfInput) throws IOException, InterruptedException {
        if (CollectionUtils.isEmpty(bulkRequests)) {
            return;
        }

        /**
         * 处理的数据对应的组织ID列表
         */
        Collection<String> domainIds = bulkRequests.stream()
                .filter(item -> StringUtils.hasLength(item.getDomainId()))
                .map(item -> item.getDomainId())
                .distinct()
                .collect(Collectors.toList());

        /**
         * 获取本次执行所在的地区信息
         */
        Collection<HttpDomainRegionDTO> domainRegionDTOS = JdbcJobExecutorUtil.getDomainRegionDTOs(domainIds, connection);
        //无组织或组织无地区信息的数据(地区匹配后剩余的)
        List<WebContentParameterDTO> unmatchedWebContents = new ArrayList<>(this.bulkRequests);
        //按地区过滤
        for (HttpDomainRegionDTO drt : domainRegionDTOS) {
            // A region row without a domain id is skipped, so records of that domain stay in
            // unmatchedWebContents and go to the first endpoint.
            if (!StringUtils.hasLength(drt.getDomainId())) {
                logger.error("当前组织（{}）的数据组织信息无效", drt.getDomainId());
                continue;
            }
            // Every configured endpoint whose isMatchedApi accepts the region is kept, so one
            // region may fan out to several endpoints.
            Collection<HttpRegionSinkProperty> regionSinkProperties = getHttpRegionSinkProperties().stream()
                    .filter(item -> item.isMatchedApi(drt.getRegionId()))
                    .collect(Collectors.toList());
            //如果当前区域内，未设置有效的区域信息；则使用第一个配置的子站
            if (CollectionUtils.isEmpty(regionSinkProperties)) {
                logger.error("可忽略: 当前组织（{}）的数据由于无配置区域信息; 因此, 无法推送到对应子站", drt.getDomainId());
                // Falls back to the first configured endpoint; with no configured endpoints at
                // all, get() throws NoSuchElementException.
                regionSinkProperties = Collections.singleton(getHttpRegionSinkProperties().stream().findFirst().get());
            }

            // Domain ids are compared ignoring case, and records without a domain id are never
            // selected here.
            List<WebContentParameterDTO> selectedWebContents = this.bulkRequests.stream()
                    .filter(item -> StringUtils.hasLength(item.getDomainId()) && item.getDomainId().equalsIgnoreCase(drt.getDomainId()))
                    .collect(Collectors.toList());
            // removeAll compares with the Lombok-generated equals, so every buffered item equal in
            // all four fields is taken out of the leftover list.
            unmatchedWebContents.removeAll(selectedWebContents);

            List<WebContentParameterDTO> webContents = selectedWebContents;
            // When the region id is present and hasAlpha reports false, copies with a rewritten
            // key are sent, for example key "42", region "3301" and supervise id "77" give
            // "42#no_region#3301#77"; buffered items keep their original key, so a retry builds
            // the copies again.
            if (StringUtils.hasLength(drt.getRegionId()) && !com.synefen.event.core.utils.StringUtils.hasAlpha(drt.getRegionId())) {
                webContents = new ArrayList<>();
                for (WebContentParameterDTO wp : selectedWebContents) {
                    //修改key(副本, 缓存中的数据保持原key), 附加区域及监管机构信息
                    webContents.add(WebContentParameterDTO.create(wp.getTopic(),
                            String.format("%s#no_region#%s#%s", wp.getKey(), drt.getRegionId(), drt.getSuperviseDepartId()),
                            wp.getValue(), wp.getDomainId()));
                }
            }

            /**
             * 如果该地区关联多个子站，则同一数据依次推送到多个子站
             */
            for (HttpRegionSinkProperty httpRegionSink : regionSinkProperties) {
                //推送到对应子站
                doExecute(httpRegionSink.getApi(), webContents);
            }
        }
        //无组织或组织无地区信息的数据, 推送到第一个配置的子站
        if (!CollectionUtils.isEmpty(unmatchedWebContents)) {
            // Leftover records, with no domain id or with no region row returned for it, are
            // posted once to the first configured endpoint.
            doExecute(getHttpRegionSinkProperties().stream().findFirst().get().getApi(), unmatchedWebContents);
        }
        //全部推送成功后才清空; 推送失败时抛出异常, 数据留待下次推送
        bulkRequests.clear();
    }


    /**
     * Stops scheduling further timed flushes, then closes the JDBC connection if still open, then
     * the HTTP client.
     */
    public void close() throws Exception {
        executorService.shutdown();
        if (connection != null && !connection.isClosed()) {
            connection.close();
        }
        this.httpClient.close();
    }


    /**
     * @param api
     * @param parameters 执行集合
     * @throws IOException
     */
    private void doExecute(String api, List<WebContentParameterDTO> parameters) throws IOException {
        // Declared outside the try so the catch can log the request body; it stays null if JSON
        // serialization fails.
        String body = null;
        try {
            Map<String, List<WebContentParameterDTO>> requestItems = new HashMap<>();
            // The posted body wraps the record list under the single key "items".
            requestItems.put("items", parameters);
            body = this.jsonProvider.getJson(requestItems);
            HttpPost post = new HttpPost(api);
            AbstractHttpEntity httpEntity = new StringEntity(body, "UTF-8");
            httpEntity.setContentEncoding(StandardCharsets.UTF_8.toString());
            httpEntity.setContentType("application/json");
            post.setEntity(httpEntity);

            try (CloseableHttpResponse response = this.httpClient.execute(post)) {
                StatusLine statusLine = response.getStatusLine();
                // Only status 200 counts as success; any other code, including other 2xx codes,
                // raises IOException, so the caller skips clearing the buffer and everything is
                // resent later, including batches that other endpoints already accepted.
                if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                    String content = EntityUtils.toString(response.getEntity());
                    // The logged total is the size of the whole buffer, not the size of this
                    // batch.
                    logger.error("{}: 执行结束(总数量={}):{} 失败-状态:{} 请求-{}; 响应:{}", Thread.currentThread().getId(), bulkRequests.size(), api, statusLine.getStatusCode(), body, content);
                    throw new IOException(String.format("%s 失败-状态:%s", api, statusLine.getStatusCode()));
                } else {
                    logger.error("{}: 成功-执行结束(总数量={}):{} Ok-响应:{}", Thread.currentThread().getId(), bulkRequests.size(), api, statusLine.getStatusCode());
                }
            }
        } catch (Exception ex) {
            logger.error("WebHttpSink调用(body={})发生异常", body, ex);
            // Non-IO failures are wrapped so callers only see IOException; a status failure is
            // logged both above and here.
            throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
        }
    }

    /**
     * Returns the live buffer list itself, not a copy, without taking the writer's lock.
     */
    public List<WebContentParameterDTO> getBulkRequests() {
        return bulkRequests;
    }

    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public int getBatchIntervalMs() {
        return batchIntervalMs;
    }

    public JsonProvider getJsonProvider() {
        return jsonProvider;
    }

    /**
     * The order of this collection decides which endpoint counts as "first" for the fallbacks in
     * flush.
     */
    public Collection<HttpRegionSinkProperty> getHttpRegionSinkProperties() {
        return httpRegionSinkProperties;
    }

    public String getKafkaCdcTopicPrefix() {
        return kafkaCdcTopicPrefix;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * web application request content parameters
     */
    @Data
    public static class WebContentParameterDTO implements Serializable {
        /**
         * kafka主题
         */
        private String topic;
        /**
         * 分区Key
         */
        private String key;
        /**
         * 更改值
         */
        private String value;
        /**
         * 数据组织ID
         */
        private String domainId;

        public static WebContentParameterDTO create(String topic, String key, String value, String domainId) {
            WebContentParameterDTO parameter = new WebContentParameterDTO();
            parameter.setKey(key);
            parameter.setTopic(topic);
            parameter.setValue(value);

            parameter.setDomainId(domainId);
            return parameter;
        }
    }
}
