package com.synefen.flink.streaming.cores.properties.impls;

import com.synefen.event.core.exceptions.BadEventException;
import com.synefen.flink.streaming.cores.properties.CheckpointConfigProperty;
import com.synefen.flink.streaming.cores.utils.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.java.utils.ParameterTool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DiskCheckpointConfigPropertyImpl<br/>
 * 基于本地磁盘的Checkpoint配置
 */
public class DiskCheckpointConfigPropertyImpl implements CheckpointConfigProperty {
    /**
     * 日志记录器
     */
    private static final Logger logger = LoggerFactory.getLogger(DiskCheckpointConfigPropertyImpl.class);

    /**
     * CheckPoint存储地址
     */
    private String checkPointLocation;
    /**
     * 最后一个有效CP的路径
     */
    private String lastCheckpointPath;
    /**
     * Flink参数
     */
    private ParameterTool parameterTool;

    /**
     * 获取Savepoint的路径
     *
     * @return 保存点的路径
     */
    @Override
    public String getSavepointPath() {
        // lastCheckpointPath stays null when create found no qualifying checkpoint, so this
        // returns null rather than a URI built from an empty path.
        if (StringUtils.isEmpty(getLastCheckpointPath())) {
            return null;
        }
        return String.format("file:///%s", getLastCheckpointPath());
    }

    /**
     * 获取CheckPoint的路径
     *
     * @return 检查点的路径
     */
    @Override
    public String getCheckpointPath() {
        // Unlike the savepoint path, the checkpoint location is required, so an empty value throws
        // BadEventException instead of returning null.
        if (StringUtils.isEmpty(getCheckPointLocation())) {
            throw new BadEventException("Disk的checkpoint路径不能为空");
        }
        return String.format("file:///%s", getCheckPointLocation());
    }

    /**
     * 获取参数
     *
     * @return Flink参数
     */
    @Override
    public ParameterTool getArgParameter() {
        return parameterTool;
    }

    /**
     * 隐藏无参构造方法
     */
    private DiskCheckpointConfigPropertyImpl() {
    }

    /**
     * 创建对象
     *
     * @param jobId jobId
     * @param parameterTool Flink参数
     * @return 磁盘Checkpoint参数
     */
    public static DiskCheckpointConfigPropertyImpl create(String jobId, ParameterTool parameterTool) {
        // The checkpoint root is derived from the job id alone, so two runs with the same jobId
        // share the same directory and can see each other's earlier checkpoints.
        String checkPointLocation = StorageUtil.getPath(jobId);
        DiskCheckpointConfigPropertyImpl property = new DiskCheckpointConfigPropertyImpl();
        property.setCheckPointLocation(checkPointLocation);
        property.setParameterTool(parameterTool);
        logger.info(String.format("指定的CP路径=%s", checkPointLocation));
        File checkPointDir = FileUtils.getFile(checkPointLocation);
        if (checkPointDir == null) {
            return property;
        }
        // The directory is created so that the listing below has something to read. A failure here
        // is only logged, and the null listing that follows then triggers the early return.
        if (!checkPointDir.exists()) {
            try {
                FileUtils.forceMkdir(checkPointDir);
            } catch (IOException e) {
                logger.error(String.format("强制创建目录发生异常:%s", checkPointDir), e);
                e.printStackTrace();
            }
        }
        // 根据包含_metadata的chk目录及其修改时间来获取需要的SavePoint

        // 获取当前的目录列表
        File[] subDirs = checkPointDir.listFiles(File::isDirectory);
        // listFiles returns null when the path is not a readable directory; the property is then
        // returned without a last checkpoint path.
        if (subDirs == null) {
            return property;
        }
        // Logs every subdirectory and its direct children, which shows which checkpoint folders
        // the selection below will consider.
        for (File subDir : subDirs) {
            logger.info("当前checkpoint的子目录为={};", subDir.getPath());
            logger.info("当前checkpoint的子目录的子节点为={};",
                    Arrays.stream(subDir.listFiles()).map(File::getPath).collect(Collectors.joining(";")));
        }
        // A subdirectory qualifies only if one of its children starts with DYNAMIC_CHK_PREFIX and
        // holds a file whose name matches CHECK_POINT_META ignoring case, which is the marker of a
        // finished checkpoint.
        Collection<File> allCheckpointFiles = Arrays.stream(subDirs)
                .filter(subDir -> {
                    return Arrays.stream(subDir.listFiles()).anyMatch(
                            chkDir -> chkDir.getName().startsWith(DYNAMIC_CHK_PREFIX)
                                    && Arrays.stream(chkDir.listFiles()).anyMatch(file -> file.getName().equalsIgnoreCase(CHECK_POINT_META)));
                })
                .collect(Collectors.toList());
        // 按修改时间排序（降序）
        Optional<File> lastCheckpointDirOptional =
                allCheckpointFiles
                        .stream()
                        .sorted((first, second) -> first.lastModified() > second.lastModified() ? -1 : 1)
                        .findFirst();
        // The sort above puts the larger lastModified first: for subdirectories modified at 100
        // and 200, the one at 200 is chosen. The comparator never returns 0, so the order between
        // equal timestamps is not defined.
        if (lastCheckpointDirOptional.isPresent()) {
            // The same prefix-and-metadata test is applied again inside the chosen subdirectory.
            // findFirst takes the first match in listFiles order, which is not necessarily the
            // newest checkpoint folder.
            File lastCheckpointDir = lastCheckpointDirOptional.get();

            // 最后一个SavePoint中包含_metadata的chk目录
            Optional<File> checkDirOptional = Arrays
                    .stream(lastCheckpointDir.listFiles(
                            chkDir -> chkDir.getName().startsWith(DYNAMIC_CHK_PREFIX)
                                    && Arrays.stream(chkDir.listFiles(
                                            file -> file.getName().equalsIgnoreCase(CHECK_POINT_META))).count() > 0))
                    .findFirst();
            // The earlier filter already proved that a match exists here, so this branch can only
            // be reached if the directory changed between the two listings.
            if (!checkDirOptional.isPresent()) {
                throw new IllegalArgumentException(
                        String.format("非预期异常; 不应该找不到前一个SavePoint点的有效路径(%s)", lastCheckpointDir.getPath()));
            }
            // The path of the checkpoint folder is stored, not the path of its parent
            // subdirectory; getSavepointPath later turns it into a URI.
            property.setLastCheckpointPath(checkDirOptional.get().getPath());
        }
        // If no subdirectory qualified, the property is returned with only the location and the
        // parameters set.
        return property;
    }

    /**
     * 获取Checkpoint存储目录
     *
     * @return 检查点的位置
     */
    private String getCheckPointLocation() {
        return checkPointLocation;
    }

    /**
     * 获取上一个SavePoint点的路径
     *
     * @return 最后检查路径
     */
    private String getLastCheckpointPath() {
        return lastCheckpointPath;
    }

    /**
     * 获取Flink参数
     *
     * @return Flink参数
     */
    private ParameterTool getParameterTool() {
        return parameterTool;
    }

    /**
     * 设置CP的地址
     *
     * @param checkPointLocation checkPointLocation
     */
    private void setCheckPointLocation(String checkPointLocation) {
        this.checkPointLocation = checkPointLocation;
    }

    /**
     * 设置上一个CP的绝对路径
     *
     * @param lastCheckpointPath lastCheckpointPath
     */
    private void setLastCheckpointPath(String lastCheckpointPath) {
        this.lastCheckpointPath = lastCheckpointPath;
    }

    /**
     * 设置参数
     *
     * @param parameterTool parameterTool
     */
    private void setParameterTool(ParameterTool parameterTool) {
        this.parameterTool = parameterTool;
    }
}
