/*
 * Keeps a local checkpoint directory and, when created, looks inside it for the newest completed
 * checkpoint to resume from. create makes the directory if needed, scans its subdirectories for a
 * chk-prefixed folder holding a _metadata file, and records the chosen folder as
 * lastCheckpointPath. getCheckpointPath returns the directory as a file URI for new checkpoints.
 * getSavepointPath returns the found folder as a file URI, or null when nothing was found.
 */
package com.synefen.flink.core.properties.impls;

import com.synefen.flink.core.properties.CheckpointConfigProperty;
import com.synefen.event.core.exceptions.BadEventException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskCheckpointConfigPropertyImpl implements CheckpointConfigProperty
{
    private static final Logger logger = LoggerFactory.getLogger(DiskCheckpointConfigPropertyImpl.class);
    private String checkPointLocation;
    private String lastCheckpointPath;

    @Override
    public String getSavepointPath()
    {
        // Null here means no earlier checkpoint was found, so callers get no restore path.
        if (StringUtils.isEmpty(getLastCheckpointPath()))
        {
            return null;
        }
        return String.format("file:///%s", getLastCheckpointPath());
    }

    @Override
    public String getCheckpointPath()
    {
        // An empty location is rejected only here and not in create, so the error appears when the
        // path is first asked for.
        if (StringUtils.isEmpty(getCheckPointLocation()))
        {
            throw new BadEventException("Disk的checkpoint路径不能为空");
        }
        return String.format("file:///%s", getCheckPointLocation());
    }

    private DiskCheckpointConfigPropertyImpl()
    {
    }

    public static DiskCheckpointConfigPropertyImpl create(String checkPointLocation)
    {
        DiskCheckpointConfigPropertyImpl diskConfigProperty = new DiskCheckpointConfigPropertyImpl();
        diskConfigProperty.setCheckPointLocation(checkPointLocation);
        File checkPointDir = FileUtils.getFile(checkPointLocation);
        if (checkPointDir == null)
        {
            return diskConfigProperty;
        }
        if (!checkPointDir.exists())
        {
            // A failed mkdir is logged and ignored; listFiles on a missing directory then returns
            // null and the else branch logs an empty directory.
            try
            {
                FileUtils.forceMkdir(checkPointDir);
            }
            catch (IOException e)
            {
                logger.error(String.format("强制创建目录发生异常:%s", checkPointDir), e);
                e.printStackTrace();
            }
        }
        // 目录存在，则需要(1 获取所有的chkXXX的目录, 2 取其中最新的目录(对应上一个checkpoint点), 3 获取验证其中_metadata路径)

        File[] subDirs = checkPointDir.listFiles(subDir -> subDir.isDirectory());
        if (subDirs != null)
        {
            for (File subDir : subDirs)
            {
                logger.info("当前checkpoint的子目录为={};", subDir.getPath());
                logger.info("当前checkpoint的子目录的子节点为={};", Arrays.stream(subDir.listFiles()).map(file -> file.getPath()).collect(Collectors.joining(";")));
            }

            // The expected layout is location/jobDir/chkN/_metadata. Only job directories holding
            // at least one chk-prefixed child with a _metadata file, matched ignoring case, are
            // kept as candidates.
            Collection<File> allCheckpointFiles = Arrays.stream(subDirs)
                    .filter(subDir -> Arrays.stream(subDir.listFiles()).anyMatch(chkDir -> chkDir.getName().startsWith(DYNAMIC_CHK_PREFIX) && Arrays.stream(chkDir.listFiles()).anyMatch(file -> file.getName().equalsIgnoreCase(CHECK_POINT_META))))
                    .collect(Collectors.toList());
            // Sorts by lastModified, newest first, so if /ckp/a was changed before /ckp/b, then
            // /ckp/b is chosen.
            Optional<File> lastCheckpointDirOptional = allCheckpointFiles.stream().sorted((first, second) -> first.lastModified() > second.lastModified() ? -1 : 1).findFirst();
            logger.info("上次checkpoint的目录位置={};", lastCheckpointDirOptional.isPresent() ? lastCheckpointDirOptional.get().getPath() : "无");

            // 如果 上次Checkpoint的点位存在
            if (lastCheckpointDirOptional.isPresent())
            {
                File lastCheckpointDir = lastCheckpointDirOptional.get();
                // 判断最新的目录下是否存在chkXXX目录和_metadata文件
                Optional<File> checkDirOptional = Arrays.stream(lastCheckpointDir.listFiles(chkDir -> chkDir.getName().startsWith(DYNAMIC_CHK_PREFIX) && Arrays.stream(chkDir.listFiles(file -> file.getName().equalsIgnoreCase(CHECK_POINT_META))).count() > 0)).findFirst();
                logger.info("上次checkpoint的文件位置={}", checkDirOptional.isPresent() ? checkDirOptional.get().getPath() : "无");
                if (!checkDirOptional.isPresent())
                {
                    throw new IllegalArgumentException(String.format("非预期异常; 不应该找不到前一个SavePoint点的有效路径(%s)", lastCheckpointDir.getPath()));
                }
                // The stored path is the chk folder itself, such as /ckp/b/chk-7, which
                // getSavepointPath later wraps as a file URI.
                diskConfigProperty.setLastCheckpointPath(checkDirOptional.get().getPath());
            }
        }
        else
        {
            logger.info("当前checkpoint({})的子目录为=空;", checkPointDir.getPath());
        }
        return diskConfigProperty;
    }

    private String getCheckPointLocation()
    {
        return checkPointLocation;
    }

    private String getLastCheckpointPath()
    {
        return lastCheckpointPath;
    }

    private void setCheckPointLocation(final String checkPointLocation)
    {
        this.checkPointLocation = checkPointLocation;
    }

    private void setLastCheckpointPath(final String lastCheckpointPath)
    {
        this.lastCheckpointPath = lastCheckpointPath;
    }
}
